package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vallevel.Framework;

/**
 * Job 13 with a play-count limit: coming home with something earned (checkFinish) ends the demo
 * once GameScreen.coins reaches the limit; Later goes back to the title, whose upsell row hands
 * its URL to platformRequest and ends the MIDlet.
 */
public class DemoPlayLimitTest {

	@Test
	public void checkFinishAtTheLimitEndsTheDemo() throws Exception {
		DemoTest.startDemo("Glu-Demo-Play-Limit: 1");
		DemoTest.playDemo("1 friends to find in this demo. Play now?");
		DemoTest.skipToPlay();
		assertFalse("no clock in this mode", DemoManager.timing);

		Framework.instance.pauseApp();
		Sprite.shownCount = 1;
		GameScreen.checkFinish(false);
		assertFalse("below the limit play goes on", DemoManager.demoOver);
		GameScreen.coins = 1;
		GameScreen.checkFinish(false);
		assertTrue(DemoManager.demoOver);
		Framework.instance.startApp();
		Emulator.key(Emulator.FIRE);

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
