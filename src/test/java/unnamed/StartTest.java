package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts, asks about sound, plays the splash and reaches the title menu. */
public class StartTest {

	@Test
	public void yesToSoundReachesTheTitleMenuWithSoundOn() throws Exception {
		Emulator.start("");
		Emulator.waitForDialog(1024);
		assertEquals("Turn sound on?", Strings.get(86));
		// key() returns after the press was taken, so the sound flag is already set.
		Emulator.key(Emulator.LEFT_SOFT);
		assertTrue("Yes turns sound on", GameCanvas.soundEnabled);
		Emulator.waitFor("the title menu", new Emulator.Condition() {
			public boolean holds() {
				// 120 is the title menu.
				return Widget.getActiveValue() == 120;
			}
		});
		assertEquals(0, GameScreen.screen);
	}
}
