/*
 * Starts the emulator with the descriptor property Glu-Locale set to multi, so the canvas lists
 * the packs before the game runs. The test then moves through the list with up and down and
 * selects the first pack.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vallevel.Framework;

/** With Glu-Locale multi the canvas lists the packs; select loads one and starts the game. */
public class LanguageListTest {

	@Test
	public void theListWrapsAndSelectLoadsThePack() throws Exception {
		Emulator.start("Glu-Locale: multi\n");
		Emulator.waitFor("the pack list", new Emulator.Condition() {
			public boolean holds() {
				return Framework.canvas.items != null;
			}
		});
		assertFalse(Framework.singleLocale);
		assertEquals("English", AppLoader.packName(Framework.canvas.items[0]));
		assertEquals("", Strings.get(86));

		// Read before moving, so the wrap target, count - 1, is known.
		final int count = Framework.canvas.itemCount;
		Emulator.key(Emulator.UP);
		assertEquals("up from the first pack wraps to the last", count - 1, Framework.selectedLocale);
		Emulator.key(Emulator.DOWN);
		assertEquals(0, Framework.selectedLocale);

		// Selecting the pack sets singleLocale and loads its strings, after which the sound
		// question appears.
		Emulator.key(Emulator.FIRE);
		assertTrue(Framework.singleLocale);
		Emulator.waitForDialog(1024);
		assertEquals("Turn sound on?", Strings.get(86));
	}
}
