package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job 11: in the burrow's "place items" mode, menu 95 lists the items not yet placed (rows 99),
 * left and right choose one with wrap-around, select puts it in the chosen room; with no items
 * left, strings 382/383 say so.
 */
public class LevelListTest {

	private static String text(MenuItem box) throws Exception {
		Field f = ScrollingLabel.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(box.label);
	}

	/** From "place items" mode: the next room that takes items, then its menu 126. */
	private static void nextRoomsItems() throws Exception {
		Emulator.key(Emulator.RIGHT);
		for (int i = 0; i < 6 && GameScreen.selectedKind() == 14; i++) {
			Emulator.key(Emulator.RIGHT);
		}
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(126);
		CustomiseTest.selectRow(95);
	}

	@Test
	public void chooseItemsForRoomsUntilNoneIsLeft() throws Exception {
		Emulator.startToTitle(false);
		Emulator.newGame();
		// Two friends arrive in the burrow; the second brings an item, so two are to place.
		GameScreen.coins = 2;
		CustomiseTest.enterBurrow();
		CustomiseTest.answerPrompts();
		assertEquals(2, GameScreen.itemList.size());

		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(124);
		CustomiseTest.selectRow(66);
		Emulator.key(Emulator.FIRE);
		assertEquals(2, GameScreen.cursorMode);
		nextRoomsItems();
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(95);
		assertEquals(0, OptionMenu.levelIndex);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, OptionMenu.levelIndex);
		Emulator.key(Emulator.RIGHT);
		assertEquals("right wraps to the first", 0, OptionMenu.levelIndex);
		Emulator.key(Emulator.LEFT);
		assertEquals("left wraps to the last", 1, OptionMenu.levelIndex);
		Sprite chosen = (Sprite) GameScreen.itemList.getAt(1);
		Emulator.key(Emulator.FIRE);
		assertEquals("the room holds the chosen item", chosen.key, GameScreen.selectedKind());
		assertEquals(1, GameScreen.itemList.size());

		// The last item goes into another room; then the list is empty and says so.
		nextRoomsItems();
		Emulator.key(Emulator.FIRE);
		Emulator.waitForMenu(95);
		Sprite last = (Sprite) GameScreen.itemList.getAt(0);
		Emulator.key(Emulator.FIRE);
		assertEquals(last.key, GameScreen.selectedKind());
		assertEquals(0, GameScreen.itemList.size());

		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(126);
		CustomiseTest.selectRow(95);
		Emulator.key(Emulator.FIRE);
		MenuItem box = Emulator.topDialog();
		assertEquals(Strings.get(383), text(box));
		assertTrue(Widget.getActiveValue() != 95);
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.waitForMenu(126);
		assertNull(Emulator.topDialog());
	}
}
