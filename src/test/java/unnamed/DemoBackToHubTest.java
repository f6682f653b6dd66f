package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A demo with a time limit: Back to hub (row 80) leaves the pause menu with the clock running. */
public class DemoBackToHubTest {

	@Test
	public void theClockRunsOnAfterBackToHub() throws Exception {
		DemoTest.startDemo("Glu-Demo-Play-Time: 4");
		DemoTest.playDemo("You can play this demo for 4 seconds. Play now?");
		DemoTest.skipToPlay();
		GameScreen.coins = 1; // row 80 shows on a world screen once a friend is found
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(121);
		CustomiseTest.selectRow(80);
		Emulator.key(Emulator.FIRE);
		// Back to hub has to clear the halt that the pause menu set, or the 4-second limit would
		// never end the demo.
		assertFalse(DemoManager.timerHalted);
		Emulator.waitForDialog(4608); // the demo ends on time
	}
}
