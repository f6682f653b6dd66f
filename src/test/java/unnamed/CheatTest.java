/*
 * Drives the game from the title into the info dialog, types the switch sequence on its first page
 * and then its second, goes back to the title menu and starts a new game, where the same in-play
 * code turns immortality on and off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat switch typed on the second info page, then a 12-bit code in play. */
public class CheatTest {

	@Test
	public void cheatSwitchOnTheInfoPageEnablesImmortalityInPlay() throws Exception {
		Emulator.startToTitle(false);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForDialog(512);
		Emulator.type("*789123");
		// Typing the switch on the first page must leave cheats off, so the later check proves the
		// page matters.
		assertFalse("the switch works only on the second page", GameCanvas.cheatsEnabled);
		Emulator.key(Emulator.RIGHT);
		Emulator.type("*789123");
		assertTrue(GameCanvas.cheatsEnabled);
		assertEquals("cheats is " + Strings.get(44), GameCanvas.message);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(120);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.newGame();
		assertFalse(GameScreen.immortal);
		// Each "*91" flips the flag, so two entries return it to off.
		Emulator.type("*91");
		assertTrue(GameScreen.immortal);
		Emulator.type("*91");
		assertFalse(GameScreen.immortal);
	}
}
