package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-game menu resumes play, and its quit asks, then goes back to the title. */
public class PauseMenuTest {

	@Test
	public void resumeThenQuitToTitle() throws Exception {
		Emulator.startToTitle(false);
		Emulator.newGame();
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(121);
		// Fire on the first row resumes play; -1 waits until no menu is shown.
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(-1);
		assertEquals(2, GameScreen.screen);

		Emulator.quitToTitle();
		assertEquals(0, GameScreen.screen);
	}
}
