package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu rules: rows wrap, a key mask splits into the two soft keys, fire counts as the left one. */
public class SoftKeyTest {

	@Test
	public void rowsWrapAndTheMaskSplitsIntoLeftAndRightCommands() throws Exception {
		Emulator.startToTitle(false);
		MenuScreen title = (MenuScreen) GameCanvas.display.find(1);
		Emulator.key(Emulator.UP);
		assertEquals("up from the first row wraps to Exit", 6, title.cursor.getSelectedType());
		Emulator.key(Emulator.DOWN);
		assertEquals(-50, title.cursor.getSelectedType());

		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForDialog(1280);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("fire to act as the confirm's left command, Yes, and end the MIDlet", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.appState() == 3;
			}
		});
	}
}
