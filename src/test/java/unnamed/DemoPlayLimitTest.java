package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 13 with a play-count limit, played: coming home with something earned (checkFinish) ends
 * the demo once GameScreen.coins, the friends found, reaches the limit; Later goes back to the
 * title, whose upsell row hands its URL to platformRequest and ends the MIDlet.
 */
public class DemoPlayLimitTest {

	@Test
	public void checkFinishAtTheLimitEndsTheDemo() throws Exception {
		DemoTest.startDemo("Glu-Demo-Play-Limit: 1");
		DemoTest.playDemo("1 friends to find in this demo. Play now?");
		DemoTest.skipToPlay();
		assertFalse("no clock in this mode", DemoManager.timing);

		// World 1 finds the first friend; coming home with the level's takings reaches the limit.
		StoryTest.playWorldOne();
		assertFalse("play goes on up to coming home", DemoManager.demoOver);
		Emulator.key(Emulator.LEFT_SOFT);

		// Later (4616), then Get more games (row 101): the upsell URL, and the MIDlet ends.
		Emulator.waitForDialog(4608);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(120);
		assertEquals(0, DemoTest.requests.size());
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		DemoTest.waitForTheEnd();
		assertEquals("http://localhost/upsell", DemoTest.requests.elementAt(0));
	}
}
