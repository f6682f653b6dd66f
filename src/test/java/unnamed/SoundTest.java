package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import vallevel.Framework;

/**
 * Sound switched on at the start plays the looping title music; Options switches it off,
 * and on again in play, where a clip that does not loop is let go at its end.
 * Hints switched off stays off when the engine starts again (record 166).
 */
public class SoundTest {

	/**
	 * SoundPlayer's fields are private statics, read by reflection.
	 */
	private static Object soundPlayer(String field) throws Exception {
		Field f = SoundPlayer.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void titleMusicLoopsUntilOptionsSwitchItOff() throws Exception {
		Emulator.startToTitle(true);
		// Index 0 is the title music.
		assertEquals("title music", 0, ((Integer) soundPlayer("playingIndex")).intValue());
		assertTrue("title music loops", ((boolean[]) soundPlayer("loopFlags"))[0]);
		assertNotNull(soundPlayer("currentPlayer"));

		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the options menu", new Emulator.Condition() {
			public boolean holds() {
				return Widget.getActiveValue() == 17;
			}
		});
		// Right on the first Options row switches sound off and stops the music.
		Emulator.key(Emulator.RIGHT);
		assertFalse(GameCanvas.soundEnabled);
		assertNull("music stopped", soundPlayer("currentPlayer"));

		// Sound switched on in play's Options (122) plays clip 4 once; its end lets its player go.
		Emulator.key(Emulator.RIGHT_SOFT);
		// Back to the title menu, where the cursor is still on Options; up returns to the first
		// row.
		Emulator.waitForMenu(120);
		Emulator.key(Emulator.UP);
		Emulator.newGame();
		Emulator.soft(false, 18);
		Emulator.waitForMenu(121);
		// Down and fire open play's Options, menu 122.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(122);
		Emulator.key(Emulator.RIGHT);
		assertEquals(4, ((Integer) soundPlayer("playingIndex")).intValue());
		// Condition has a single method, so a lambda can implement it.
		Emulator.waitFor("clip 4 to end", () -> soundPlayer("currentPlayer") == null);

		// Down then right switches Hints off, which is stored in record 166.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT);
		GameCanvas.hintsOn = true; // as a new start has it before the record is read
		// onStart is called directly and brings back the sound question, dialog 1024, after
		// reading the record.
		Framework.engine.onStart();
		Emulator.waitForDialog(1024);
		assertFalse("Hints read back off", GameCanvas.hintsOn);
	}
}
