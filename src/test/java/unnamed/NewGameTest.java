/*
 * Goes from the title menu into a new game by hand, without Emulator.newGame's skipping. It
 * watches the banner show the first line of string 256, then waits until sprite 43 on screen 2
 * holds string 257 as its pending text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** New game plays the story banner, then screen 2 where script 0's sprites talk. */
public class NewGameTest {

	@Test
	public void storyBannerThenScreenTwoWithScriptZeroTalking() throws Exception {
		Emulator.startToTitle(false);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(50);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		// The test compares with startsWith, so the check passes while the banner shows only a
		// leading part of this line.
		final String firstLine = DrawUtil.splitText(Strings.get(256))[0];
		Emulator.waitFor("the story banner", new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.state == 2 && GameScreen.statusLines != null
						&& firstLine.startsWith(GameScreen.statusLines[0]);
			}
		});
		Emulator.waitFor("sprite 43 to speak script 0's first line", new Emulator.Condition() {
			public boolean holds() {
				Sprite speaker = GameScreen.screen == 2 ? GameScreen.getSprite(43) : null;
				return speaker != null && Strings.get(257).equals(speaker.pendingText);
			}
		});
		assertEquals(0, GameScreen.state);
		assertEquals(0, ScriptRunner.currentScript);
		assertNotNull(GameScreen.getSprite(44));
		assertNotNull(GameScreen.player);
	}
}
