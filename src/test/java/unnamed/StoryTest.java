package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story from New game to the ending, walked through the real scripts, triggers and
 * holes. Its counters: GameScreen.coins the friends found, keys the friends in the burrow,
 * worldIndex the last world opened.
 */
public class StoryTest {

	/** World v: home's hole and its x, the screen it leads to, and the script of its new friend. */
	private static final int[][] WORLDS = {{41, 256, 9, 26}, {61, 296, 13, 27}, {81, 336, 18, 29}, {101, 376, 24, 30},
			{121, 416, 29, 48}};

	@Test
	public void fromNewGameToTheEnding() throws Exception {
		// Every counter starts from a new game, so coins, keys and worldIndex below count only
		// what this walk does.
		Emulator.startToTitle(false);
		Emulator.newGame();
		playWorldOne();
		assertEquals(1, GameScreen.coins);
		Emulator.key(Emulator.LEFT_SOFT);
		waitForScreen(1);
		// Home: the guide's script 19 at the first wall opens the burrow hole, where friend 31 arrives.
		walkTo(19);
		assertEquals(0, GameScreen.worldIndex);
		// The burrow hole is reached by placing the player on it rather than walking, because
		// walking right from here would pass script 31's bar first.
		use(128, 255);
		waitForScreen(-1);
		CustomiseTest.answerPrompts();
		assertEquals(1, GameScreen.keys);
		for (int w = 0; w < WORLDS.length; w++) {
			// Leave burrow (79) lands on hole 1; walking on, the bar at the guide's wall starts his
			// script, which opens the hole past the wall, and the player walks on to it.
			pauseRow();
			waitForScreen(1);
			walkTo(31 + w);
			assertEquals(w + 1, GameScreen.worldIndex);
			// A hole is hovered only while the player stands on it, so each poll steps right until
			// one is hovered.
			Emulator.waitFor("the open hole", new Emulator.Condition() {
				public boolean holds() throws Exception {
					if (Sprite.hovered == null) {
						Emulator.key(Emulator.RIGHT);
					}
					return Sprite.hovered != null;
				}
			});
			assertEquals(WORLDS[w][1], Sprite.hovered.posX);
			Emulator.key(Emulator.FIRE);
			waitForScreen(WORLDS[w][2]);
			assertEquals("on the marker of the hole's id", 100, GameScreen.player.posX);
			walkTo(WORLDS[w][3]);
			// The last friend's script ends the story, so its return to the burrow is awaited
			// after the ending instead.
			if (w == WORLDS.length - 1) {
				break;
			}
			waitForScreen(-1);
			// Coins count friends found, so world w brings w + 2: one from world one plus the home
			// friend.
			assertEquals(w + 2, GameScreen.coins);
			CustomiseTest.answerPrompts();
			assertEquals(w + 2, GameScreen.keys);
		}
		// Script 48's stage 6: the ending's banner (364), then the burrow.
		Emulator.waitFor("the ending", new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.state == 3;
			}
		});
		waitForScreen(-1);
		// Six coins: world one's friend plus one from each of the five worlds.
		assertEquals(6, GameScreen.coins);
		// Items given by scripts and found in worlds 3 and 4, and the prompts they started.
		for (int item = 70; item <= 79; item++) {
			assertTrue("item " + item, GameScreen.isUnlocked(item));
		}
		assertTrue(GameScreen.isUnlocked(92) && GameScreen.isUnlocked(93) && GameScreen.isUnlocked(96));
		assertTrue(GameScreen.isFlag(11) && GameScreen.isFlag(14));
	}

	/**
	 * World 1 as a new game starts it: through screen 2's door to screen 3, whose guide plays
	 * scripts 17 and 18 (the first friend found), and on over its tokens and coins up to the
	 * level complete dialog.
	 */
	static void playWorldOne() throws Exception {
		use(880, 447);
		waitForScreen(3);
		walkTo(17);
		walkTo(18);
		walkUntil("the level complete dialog", new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.dialogScreen == 3;
			}
		});
	}

	/** Walks right, answering the speech and boxes on the way, until this script has started. */
	static void walkTo(final int script) throws Exception {
		walkUntil("script " + script, new Emulator.Condition() {
			public boolean holds() {
				return ScriptRunner.currentScript == script;
			}
		});
		// Both the script and any dialog must be done before the next walk, or its right-key
		// presses would land on them.
		while (ScriptRunner.isRunning() || Emulator.topDialog() != null) {
			Emulator.key(Emulator.LEFT_SOFT);
		}
	}

	private static void walkUntil(String what, final Emulator.Condition done) throws Exception {
		Emulator.waitFor(what, new Emulator.Condition() {
			public boolean holds() throws Exception {
				if (!done.holds()) {
					if (ScriptRunner.isRunning() || Emulator.topDialog() != null) {
						Emulator.key(Emulator.LEFT_SOFT);
					} else {
						Emulator.hold(Emulator.RIGHT, 200);
					}
				}
				// This is checked again after the key, so a press that finished the condition ends
				// the wait on this poll.
				return done.holds();
			}
		});
	}

	/** Stands the player at x, y and uses what is there (a door or a hole) with fire. */
	static void use(final int x, int y) throws Exception {
		letGo();
		GameScreen.player.placeAt(x, y, 0);
		Emulator.waitFor("something to use at " + x, new Emulator.Condition() {
			public boolean holds() {
				return Sprite.hovered != null && Sprite.hovered.posX == x;
			}
		});
		Emulator.key(Emulator.FIRE);
	}

	/** The pause menu's story row: Leave burrow (79) in the burrow, Back to hub (80) elsewhere. */
	static void pauseRow() throws Exception {
		Emulator.soft(false, 18);
		Emulator.waitForMenu(121);
		// Two ups from where the menu opens reach the story row.
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
	}

	/** Waits until the intro has entered this screen and, a frame on, placed the player there. */
	static void waitForScreen(final int screen) throws Exception {
		Emulator.waitFor("screen " + screen, new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.screen == screen && GameScreen.state == 0 && GameScreen.player != null;
			}
		});
		// The player is placed a frame after the screen is entered, so two frames go by before the
		// next step.
		Emulator.frames(2);
	}

	static void letGo() throws Exception {
		Emulator.waitFor("the player let go", new Emulator.Condition() {
			public boolean holds() {
				return Sprite.heldSprite == null;
			}
		});
	}
}
