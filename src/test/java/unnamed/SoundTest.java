package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 3: sound switched on at the start plays the looping title music; Options switches it off. */
public class SoundTest {

	private static Object soundPlayer(String field) throws Exception {
		Field f = SoundPlayer.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void titleMusicLoopsUntilOptionsSwitchItOff() throws Exception {
		Emulator.startToTitle(true);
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
		Emulator.key(Emulator.RIGHT);
		assertFalse(GameCanvas.paused2);
		assertNull("music stopped", soundPlayer("currentPlayer"));
	}
}
