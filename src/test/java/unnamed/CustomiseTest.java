package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Menu 50 sets the new hamster's name, look and colour beside its preview box, the burrow
 * menus set the wallpaper (75) and a room's style (97); Done (key 15) applies and saves them and a
 * continued game reads them back. The boxes: stats (kind 6), a received friend or item (kind 7) and
 * the score box (kind 8) at home.
 */
public class CustomiseTest {

	/** Moves the shown menu's selection down to the row with this id (submenu rows are negated). */
	static void selectRow(int id) throws Exception {
		// At most ten steps down. abs() lets submenu rows, whose ids are negated, match. The
		// assertion below reports a row that was not reached.
		for (int i = 0; i < 10 && Math.abs(Emulator.menu().cursor.getSelectedType()) != id; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals("row " + id, id, Math.abs(Emulator.menu().cursor.getSelectedType()));
	}

	/** Enters the burrow (edit map) the way the story's scripts do, and waits for it. */
	static void enterBurrow() throws Exception {
		GameScreen.setEntry(-254);
		Emulator.waitFor("the burrow", new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.screen == -1 && GameScreen.state == 0;
			}
		});
		Emulator.frames(2); // the frame that entered it may still be loading the burrow
	}

	/** The sprite a kind-7 box shows. */
	static Sprite owner(ShopItem box) throws Exception {
		// owner is private, so it is read by reflection and a rename fails only when the test
		// runs.
		Field f = ShopItem.class.getDeclaredField("owner");
		f.setAccessible(true);
		return (Sprite) f.get(box);
	}

	/**
	 * With more friends (GameScreen.coins) than have arrived (keys), the burrow's prompts show
	 * their boxes; answers them until none is pending. True if one of them showed an item.
	 */
	static boolean answerPrompts() throws Exception {
		boolean itemBox = false;
		Emulator.waitFor("the first friend's box", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.topDialog() != null;
			}
		});
		// At most 60 keys. The loop runs on while a script runs, a box is up or the prompt has not
		// shown. A box is answered with LEFT_SOFT, otherwise RIGHT is sent.
		for (int i = 0; i < 60 && (ScriptRunner.isRunning() || Emulator.topDialog() != null || !GameScreen.promptShown); i++) {
			MenuItem box = Emulator.topDialog();
			if (box != null) {
				// Owners keyed 70 and up are items, as items 70 and 71 are in EditMapTest; lower
				// keys are friends.
				if (box.firstItem instanceof ShopItem && owner((ShopItem) box.firstItem).key >= 70) {
					itemBox = true;
				}
				Emulator.key(Emulator.LEFT_SOFT);
			} else {
				Emulator.key(Emulator.RIGHT);
			}
		}
		assertNull(Emulator.topDialog());
		return itemBox;
	}

	static Panel shownPanel(int key) {
		Panel p = (Panel) GameCanvas.display.find(key);
		// Null when absent or hidden, so assertNotNull proves the panel is on screen.
		return p != null && p.isShown() ? p : null;
	}

	@Test
	public void customisationIsAppliedSavedAndReadBack() throws Exception {
		Emulator.startToTitle(false);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(50);
		assertNotNull("the preview box", shownPanel(2));

		// Name, with a harmless mistake first: a name of blanks only is taken as an empty name.
		selectRow(51);
		Emulator.key(Emulator.FIRE);
		MenuItem field = Emulator.topDialog();
		assertEquals(2048, field.action);
		GameCanvas.nextTick = 0; // as after a long pause: a repeat tick is due
		Emulator.key(Emulator.UP);
		assertEquals("a blank cell steps back to 9", "9", field.textField.getText());
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.DOWN);
		assertEquals("the cursor wrapped to the last cell", "a", field.textField.getText());
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(50);
		assertEquals("", Sprite.savedName);

		Emulator.key(Emulator.FIRE);
		field = Emulator.topDialog();
		// From a blank cell DOWN steps through the letters: two steps give B in the first cell,
		// then fifteen in the second give o.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT);
		for (int i = 0; i < 15; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals("Bo", field.textField.getText());
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(50);
		assertEquals("Bo", Sprite.savedName);
		assertEquals("the preview shows the name", "Bo", OptionMenu.name);

		// Look: the icon index wraps from 0 to 9.
		selectRow(52);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(52);
		Emulator.key(Emulator.LEFT);
		assertEquals(9, OptionMenu.lookIcon);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(50);
		assertEquals(9, Sprite.savedIcon);

		// Colour: each nibble wraps within the 16 colours; Cancel drops the change, Done keeps it.
		selectRow(53);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(53);
		Emulator.key(Emulator.LEFT);
		// LEFT wrapped the high nibble from 0 to F and left the low nibble at 1. Later, DOWN moves
		// to the low nibble and RIGHT raises it from 1 to 2, giving 0xF2.
		assertEquals(0xF1, OptionMenu.nibbles);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(50);
		assertEquals(0x01, Sprite.savedNibbles);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(53);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT);
		assertEquals(0xF2, OptionMenu.nibbles);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(50);
		assertEquals(0xF2, Sprite.savedNibbles);

		selectRow(30);
		Emulator.startGame();
		assertEquals("the player takes the name", "Bo", Sprite.playerName);

		// In the burrow, three friends found bring boxes (kind 7), the second one with an item.
		GameScreen.coins = 3;
		enterBurrow();
		assertTrue("a box showed the received item", answerPrompts());

		// Burrow menu 124 with the stats box; wallpaper (75) wraps from 0 to 9 and Done keeps it.
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(124);
		assertNotNull("the stats box", shownPanel(6));
		selectRow(75);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(75);
		Emulator.key(Emulator.LEFT);
		assertEquals(9, OptionMenu.wallpaperIndex);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(124);
		// The wallpaper index is kept in bonusC.
		assertEquals(9, GameScreen.bonusC);
		// Room theme (72) opens on the theme in use (Night); two rows on, Sand sets all three.
		// Wall colours (73) starts from them, and Done keeps its two.
		selectRow(72);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(72);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(124);
		assertEquals(1, GameScreen.bonusA);
		assertEquals(1, GameScreen.bonusB);
		assertEquals(1, GameScreen.bonusC);
		selectRow(73);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(73);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(124);
		// RIGHT raised the first wall colour from Sand's 1 to 2; the second keeps 1.
		assertEquals(2, GameScreen.bonusA);
		assertEquals(1, GameScreen.bonusB);

		// Room style (97) of a room picked in "place items" mode.
		selectRow(66);
		Emulator.key(Emulator.FIRE);
		assertEquals(2, GameScreen.cursorMode);
		// Steps past rooms whose kind is 14, at most six of them.
		for (int i = 0; i < 6 && GameScreen.selectedKind() == 14; i++) {
			Emulator.key(Emulator.RIGHT);
		}
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(126);
		selectRow(97);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(97);
		// The expected style is read before RIGHT: one past the current one, wrapping at
		// ITEM_COUNT.
		int style = (OptionMenu.spriteIndex + 1) % Tables.ITEM_COUNT;
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(126);
		assertEquals(style, GameScreen.selectedValue());

		// Home with 253 coins and 4 tokens: the score box turns them into 29 points over ticks,
		// and select collects what is left at once.
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(0, GameScreen.cursorMode);
		Sprite.balance = 253;
		Sprite.shownCount = 4;
		// Points before the box opens, so the wait below can see the ticks begin to convert.
		final int points = GameScreen.kills;
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(121);
		selectRow(79);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the score box", new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.screen == 1 && Emulator.topDialog() != null && Emulator.topDialog().icon != null;
			}
		});
		Emulator.waitFor("some coins turned into points", new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.kills > points;
			}
		});
		// Pressed once some points have been added but before all of them, so it checks that
		// select collects the remainder at once.
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(points + 29, GameScreen.kills);
		assertEquals(3, Sprite.balance);
		assertEquals(0, Sprite.shownCount);
		assertNotNull("the box stays after collecting", Emulator.topDialog());
		Emulator.key(Emulator.LEFT_SOFT);
		assertNull(Emulator.topDialog());

		// Quit to the title; with the values gone from memory, Continue reads them from the save.
		StoryTest.letGo();
		Emulator.quitToTitle();
		// Clearing the values in memory means the asserts below pass only if Continue reads them
		// from the save.
		Sprite.reset();
		GameScreen.bonusC = 0;
		// After quitting, the title menu stands on Continue (30).
		assertEquals(30, Emulator.menu().cursor.getSelectedType());
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the game", new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.screen == 1 && GameScreen.player != null;
			}
		});
		assertEquals("Bo", Sprite.savedName);
		assertEquals(9, Sprite.savedIcon);
		assertEquals(0xF2, Sprite.savedNibbles);
		enterBurrow();
		// 1, not the 9 picked earlier, because Sand set bonusC after the wallpaper was chosen.
		assertEquals("the wallpaper is read from the burrow's slot", 1, GameScreen.bonusC);
	}
}
