/*
 * Calls GameScreen's probe and event methods from the test thread on screen 2 with the MIDlet
 * paused, so no frame changes sprites, tokens or scripts between a call and its assertion. Zones
 * and boxes come from Sprite factories, and inList walks mapSprites to see whether runEvent
 * removed a zone. All tests share one game, so those that start scripts set currentScript back to
 * -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import vallevel.Framework;

/**
 * The rules under playing a screen: probe hits and each trigger mode of GameScreen.runEvent.
 * Screen 2 is entered, then the MIDlet is paused so that no frame runs between a call and its
 * check.
 */
public class PlayRulesTest {

	@BeforeClass
	public static void playScreenTwoThenPause() throws Exception {
		Emulator.startToTitle(false);
		Emulator.newGame();
		Framework.instance.pauseApp();
	}

	/**
	 * Walks from the head's next node round to the head itself and compares nodes by identity.
	 */
	private static boolean inList(Sprite sprite) {
		for (ListNode n = GameScreen.mapSprites.next; n != GameScreen.mapSprites; n = n.next) {
			if (n == sprite) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void probesHitFloorTilesAndSolidSpritesButNotAir() {
		assertTrue("the floor", GameScreen.probeRect(100, 460, 4, 4));
		assertFalse("air", GameScreen.probeRect(100, 300, 4, 4));
		Sprite box = Sprite.createBox(200, 300, 16, 16);
		assertTrue("a solid box", GameScreen.probeRect(205, 305, 2, 2));
		// Takes the box off again so that later probes and tests do not meet it.
		box.unlink();
		assertTrue("above the map counts as a hit", GameScreen.probeRect(100, -5, 4, 4));
	}

	@Test
	public void hintsShowThreeTimesThenGo() {
		Sprite hint = Sprite.createZone(1, 121, 300, 447);
		GameCanvas.hintsOn = true;
		for (int i = 0; i < 3; i++) {
			assertTrue(GameScreen.runEvent(hint));
			assertTrue(Strings.get(122).startsWith(GameScreen.statusLines[0]));
		}
		assertFalse(inList(hint));
	}

	@Test
	public void presetsApplyTheirTilesOnceAndScriptsRun() {
		Sprite preset = Sprite.createZone(3, 1, 300, 447);
		int before = GameScreen.stageMask;
		GameScreen.runEvent(preset);
		// With argument 1, the expected stageMask gains the bit value 2.
		assertEquals(before | 2, GameScreen.stageMask);
		assertFalse(inList(preset));

		Sprite once = Sprite.createZone(4, -1, 300, 447);
		GameScreen.runEvent(once);
		assertEquals(1, ScriptRunner.currentScript);
		// Argument -1 leaves currentScript at 1 and removes the zone, while argument 2 below runs
		// script 2 and keeps the zone in the list.
		assertFalse("a negative script runs once", inList(once));
		Sprite again = Sprite.createZone(4, 2, 300, 447);
		GameScreen.runEvent(again);
		assertEquals(2, ScriptRunner.currentScript);
		assertTrue(inList(again));
		ScriptRunner.currentScript = -1;
	}

	@Test
	public void teleportsTakeSixTokensAndPutThePlayerAtTheirEntry() {
		Sprite.tokens = 8;
		GameScreen.player.posX = 600;
		GameScreen.runEvent(Sprite.createZone(6, 0, 300, 447));
		assertEquals(2, Sprite.tokens);
		// Six of the eight tokens are spent, leaving 2, and posX moves from 600 to 80.
		assertEquals("entry 0 of screen 2", 80, GameScreen.player.posX);
	}

	@Test
	public void tokenGatesSpendFiveTokensOrRunTheirFirstThenSecondScript() {
		// 2 << 8 | 3 is 515, with 2 in the high byte and 3 in the low. The assertions tie flag 3
		// to the low byte and the first script run, 2, to the high byte.
		Sprite gate = Sprite.createZone(7, 2 << 8 | 3, 300, 447);
		Sprite.createActor(32, 320, 447, 264);
		Sprite.tokens = 0;
		GameScreen.levelFlags[3] = 0;
		GameScreen.runEvent(gate);
		assertEquals(2, ScriptRunner.currentScript);
		assertTrue(GameScreen.isFlag(3));
		GameScreen.runEvent(gate);
		assertEquals(3, ScriptRunner.currentScript);
		// With six tokens the gate spends five, leaving 1, runs script 4 and drops out of the
		// list.
		Sprite.tokens = 6;
		GameScreen.runEvent(gate);
		assertEquals(4, ScriptRunner.currentScript);
		assertEquals(1, Sprite.tokens);
		assertFalse(inList(gate));
		ScriptRunner.currentScript = -1;
	}
}
