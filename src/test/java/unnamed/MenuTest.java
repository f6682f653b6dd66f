/*
 * Walks the title menu of the running MIDlet. Up wraps from the first row to Exit, and a second up
 * selects About, whose dialog text is read by reflection. The Exit confirm is then opened twice:
 * Back returns to the title menu, and fire ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The main menu's rows wrap, its About pages turn, and Exit asks: Back cancels, fire is Yes. */
public class MenuTest {

	@Test
	public void aboutPagesTurnAndExitAsksBeforeQuitting() throws Exception {
		Emulator.startToTitle(false);
		// rows: New game, Options, Help, About, Exit
		Emulator.key(Emulator.UP);
		assertEquals("up from the first row wraps to Exit", 6, Emulator.menu().cursor.getSelectedType());
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForDialog(512);
		// The text is read by reflection from the alert that MenuScreen.lastAlert holds, to find
		// the version taken from the descriptor.
		Field text = ScrollingLabel.class.getDeclaredField("text");
		text.setAccessible(true);
		assertTrue("the first About page names the version from the descriptor",
				((String) text.get(MenuScreen.lastAlert)).indexOf("1.0.0") >= 0);
		assertEquals(0, MenuScreen.menuMode);
		Emulator.key(Emulator.RIGHT);
		Emulator.waitFor("the second About page", new Emulator.Condition() {
			public boolean holds() {
				return MenuScreen.menuMode == 1 && Emulator.topDialog() != null;
			}
		});
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(120);

		// Back left the cursor on About, so one down moves to Exit, the last row.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForDialog(1280);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(120);
		assertEquals("Back on the confirm keeps the game running", 2, Emulator.appState());

		// The cursor is still on Exit after Back, so fire reopens the same confirm, dialog 1280.
		Emulator.key(Emulator.FIRE);
		Emulator.waitForDialog(1280);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("fire to act as the confirm's left command, Yes, and end the MIDlet", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.appState() == 3;
			}
		});
	}
}
