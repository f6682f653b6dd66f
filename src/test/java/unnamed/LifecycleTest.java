/*
 * During play, calls pauseApp and then startApp directly on the running MIDlet and checks that the
 * static paused flag survives the resume until a key clears it. Afterwards the screen and the
 * player's posX are unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vallevel.Framework;

/** A paused MIDlet shows its notice until a key after the resume releases it. */
public class LifecycleTest {

	@Test
	public void pauseShowsTheNoticeAndAKeyResumesWherePlayWas() throws Exception {
		Emulator.startToTitle(false);
		Emulator.newGame();
		int x = GameScreen.player.posX;
		Framework.instance.pauseApp();
		assertTrue(InputHandler.paused);
		Framework.instance.startApp();
		assertTrue("still blocked until a key", InputHandler.paused);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("play to resume", new Emulator.Condition() {
			public boolean holds() {
				return !InputHandler.paused;
			}
		});
		assertEquals(2, GameScreen.screen);
		assertEquals(x, GameScreen.player.posX);
	}
}
