package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quitting saves, Continue restores screen and position, Options reset drops the save. */
public class SaveContinueTest {

	@Test
	public void continueRestoresTheGameAndResetDropsIt() throws Exception {
		Emulator.startToTitle(false);
		Emulator.newGame();
		Sprite player = GameScreen.player;
		int startX = player.posX;
		// Holding right for one second lets the player walk over many frames.
		Emulator.hold(Emulator.RIGHT, 1000);
		Emulator.quitToTitle();
		assertTrue(GameScreen.hasSavedGame());
		// Quitting saved the player and let it go: it stays where the save has it.
		final int savedX = player.posX;
		assertTrue("the player walked right", savedX > startX);

		// With a save present, fire on the title's first row continues the saved game.
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("screen 2 again", new Emulator.Condition() {
			public boolean holds() {
				// An active value of -1 means no menu is active any more.
				return GameScreen.screen == 2 && GameScreen.player != null && Widget.getActiveValue() == -1;
			}
		});
		assertEquals(savedX, GameScreen.player.posX);

		Emulator.quitToTitle();
		// Down and fire open Options (17); up wraps to the reset row. Its confirm is dialog 2304,
		// and left soft answers Yes.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(17);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForDialog(2304);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForDialog(512);
		// The About dialog (512) follows the reset, and by then the save is gone.
		assertFalse(GameScreen.hasSavedGame());
	}
}
