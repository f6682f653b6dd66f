package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A demo with a play-count limit, played: coming home with something earned (checkFinish) ends
 * the demo once GameScreen.coins, the friends found, reaches the limit; Buy hands the demo URL to
 * platformRequest and ends the MIDlet.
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
		// The friend count already equals the limit of 1 here, yet the demo ends only when
		// checkFinish runs on coming home.
		assertFalse("play goes on up to coming home", DemoManager.demoOver);
		Emulator.key(Emulator.LEFT_SOFT);

		// Buy (4621) in play: the demo URL, and the MIDlet ends.
		Emulator.waitForDialog(4608);
		// LEFT_SOFT is Buy, which requests the demo URL, not the upsell URL.
		Emulator.key(Emulator.LEFT_SOFT);
		DemoTest.waitForTheEnd();
		assertEquals("http://localhost/demo", DemoTest.requests.elementAt(0));
	}
}
