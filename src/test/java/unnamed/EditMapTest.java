package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The edit map (screen -1) and its list of items to place (menu 95). The first test
 * plays them from a new game with keys; the others check the rules the edit map rests on through
 * GameScreen's state on a freshly built edit map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the played walk first, from the title
public class EditMapTest {

	/**
	 * Key shorthands for keys().
	 */
	private static final int L = Emulator.LEFT, R = Emulator.RIGHT, U = Emulator.UP, D = Emulator.DOWN,
			FIRE = Emulator.FIRE;
	/**
	 * Static, so the title is reached once for all tests; the fixed method order puts the played
	 * walk first.
	 */
	private static boolean started;

	@Test
	public void aNewGameLeadsToTheEditMapWhichIsPlayedWithKeys() throws Exception {
		start();
		Emulator.newGame();
		// Two friends found offer Build (65); the story's scripts that count them enter the burrow.
		GameScreen.coins = 2;
		GameScreen.keys = 2;
		GameScreen.setEntry(-254);
		arrived(-1, null);
		assertEquals(58, GameScreen.score);
		assertEquals(58, GameScreen.steps);

		// Place items (66 in menu 124): mode 2 starts on the player's room; arrows cycle the rooms
		// in sorted order.
		Emulator.soft(true, 14);
		Emulator.waitForMenu(124);
		keys(D, FIRE);
		Emulator.waitFor("mode 2", () -> GameScreen.cursorMode == 2);
		// The rooms sort by row then column: 20,27 22,27 11,29 14,29 16,29. From the last one, R
		// wraps to 20,27 and two more steps reach 11,29.
		assertCursor(16, 29, 2, 2);
		keys(R);
		assertCursor(20, 27, 2, 2);
		keys(R, R);
		assertCursor(11, 29, 2, 2);
		// Items (9), Add item (95), the list (99): item 70 goes into the room; with none left,
		// Add item says so (383) and menu 126 shows again.
		Sprite item = (Sprite) GameScreen.itemList.next;
		Placement room = placementAt(11, 29);
		openItemList();
		keys(FIRE);
		assertSame(item, room.link);
		assertEquals(0, GameScreen.itemList.size());
		Emulator.soft(true, 9);
		Emulator.waitForMenu(126);
		keys(FIRE);
		okMessage(383);
		removeItem(item);
		assertNull(room.link);
		// The next room's item goes back too; the list of two wraps both ways.
		keys(R);
		assertCursor(14, 29, 2, 2);
		Emulator.soft(true, 9);
		removeItem(placementAt(14, 29).link);
		keys(L);
		openItemList();
		// The list now holds item 70 and then the item from 14,29, so index 0 is item 70.
		assertEquals(0, OptionMenu.itemListIndex);
		keys(L);
		assertEquals("left wraps to the last", 1, OptionMenu.itemListIndex);
		keys(R);
		assertEquals("right wraps to the first", 0, OptionMenu.itemListIndex);
		keys(FIRE);
		assertSame(item, room.link);

		// Back (5) to mode 0, then Build (65 in menu 124): mode 1 starts on the player's room, a
		// starter room in the bitmap, so only Options (17) shows.
		Emulator.soft(false, 5);
		Emulator.soft(true, 14);
		Emulator.waitForMenu(124);
		keys(FIRE);
		// softKeys()[0] == -1 means the left soft key is empty.
		Emulator.waitFor("mode 1 on a blocked room", () -> GameScreen.cursorMode == 1 && Emulator.softKeys()[0] == -1);
		assertCursor(16, 29, 2, 2);
		// The cursor snaps to whole rooms and steps over them.
		keys(L);
		assertCursor(14, 29, 2, 2);
		keys(L);
		assertCursor(13, 29, 1, 1);
		keys(L);
		assertCursor(11, 29, 2, 2);
		keys(U);
		assertCursor(11, 28, 1, 1);
		// Dig (21) with no spare steps is refused with string 141.
		Emulator.soft(true, 21);
		okMessage(141);
		assertEquals(-1, cell(11, 28));
		// Fill (22) an open cell frees 2 steps; Dig (21) takes them again.
		keys(R, R, D, D);
		assertCursor(13, 30, 1, 1);
		Emulator.soft(true, 22);
		// Fill lowers score from 58 to 56. Dig raises it again and the cell gets wall bits 2|8,
		// open on both sides.
		Emulator.waitFor("filled", () -> cell(13, 30) == -1 && GameScreen.score == 56);
		Emulator.soft(true, 21);
		Emulator.waitFor("dug", () -> cell(13, 30) == 10 && GameScreen.score == 58);

		// Pick up (23) the room with the item: over the bitmap it is invalid and cannot drop.
		keys(L);
		Emulator.soft(true, 23);
		Emulator.waitFor("held", () -> GameScreen.selectedPage == room);
		keys(R, R);
		assertCursor(13, 29, 2, 2);
		Emulator.waitFor("invalid", () -> (Boolean) field("cursorInvalid") && Emulator.softKeys()[0] == -1 && Emulator.softKeys()[1] == 5);
		// On free cells Drop (11) puts it there, item and all.
		keys(L, L, U, U, U);
		Emulator.soft(true, 11);
		Emulator.waitFor("dropped", () -> GameScreen.selectedPage == null);
		assertEquals("11,26:0 20,27:0 22,27:0 14,29:0 16,29:0", rooms());
		assertEquals(-1, cell(11, 29));
		assertEquals(20, cell(11, 26));
		// Picked up where it lies, the left key removes it (377; yes 2819): its item goes back.
		Emulator.soft(true, 23);
		Emulator.soft(true, 22);
		Emulator.waitForDialog(2816);
		assertEquals(Strings.get(377), DemoTest.dialogText());
		keys(Emulator.LEFT_SOFT);
		// Removing a room returns its 10 steps: score falls from 58 to 48.
		Emulator.waitFor("removed", () -> GameScreen.pageList.size() == 4 && GameScreen.score == 48);
		assertSame(item, GameScreen.itemList.find(70));
		// New room (69 in menu 125) with 10 spare steps: held at the cursor, then dropped.
		Emulator.soft(false, 17);
		Emulator.waitForMenu(125);
		keys(FIRE);
		// The new room has no place yet (x is -1) until it is dropped.
		Emulator.waitFor("a new room held", () -> GameScreen.selectedPage != null && GameScreen.selectedPage.x == -1);
		Emulator.soft(true, 11);
		// The new room takes its 10 steps back: score 58 equals steps again, so the next room is
		// refused.
		Emulator.waitFor("placed", () -> GameScreen.pageList.size() == 5 && GameScreen.score == 58);
		// Another is refused with string 141; menu 125 shows again after the message.
		Emulator.soft(false, 17);
		Emulator.waitForMenu(125);
		keys(FIRE);
		okMessage(141);
		assertNull(GameScreen.selectedPage);

		// Stop building (71), then Leave burrow (79 in menu 121): leaving saves slot 168.
		Emulator.waitForMenu(125);
		keys(D, D, FIRE);
		Emulator.waitFor("mode 0", () -> GameScreen.cursorMode == 0);
		Emulator.soft(false, 18);
		Emulator.waitForMenu(121);
		// Clearing the slot first makes the assertNotNull below prove that leaving saved it.
		AppLoader.writeRecord(168, null); // opening the menu saved it too
		keys(D, D, D, FIRE);
		// Waits until the world's room list replaces the burrow's.
		arrived(1, GameScreen.pageList);
		assertNotNull(AppLoader.readRecord(168));
		// Coming back as scripts 26-30 do restores the map from slot 168.
		GameScreen.setEntry(-254);
		arrived(-1, null);
		assertEquals("11,26:0 20,27:0 22,27:0 14,29:0 16,29:0", rooms());
		assertEquals(58, GameScreen.score);

		// Start over (70 in menu 125) asks (379); yes (3075) builds the starter burrow again.
		Emulator.soft(true, 14);
		Emulator.waitForMenu(124);
		keys(FIRE);
		Emulator.waitFor("mode 1", () -> GameScreen.cursorMode == 1);
		Emulator.soft(false, 17);
		Emulator.waitForMenu(125);
		keys(D, FIRE);
		Emulator.waitForDialog(3072);
		assertEquals(Strings.get(379), DemoTest.dialogText());
		keys(Emulator.LEFT_SOFT);
		Emulator.waitFor("rebuilt", () -> rooms().equals("20,27:0 22,27:0 11,29:0 14,29:0 16,29:0"));
		assertEquals(58, GameScreen.score);
		assertSame("items are kept", item, GameScreen.itemList.find(70));
		// Stop building (71) and walk left onto the starter room's item 71: it stays in its room,
		// with no New item! box and no second one on the list.
		Emulator.soft(false, 17);
		Emulator.waitForMenu(125);
		keys(D, D, FIRE);
		Sprite water = placementAt(14, 29).link;
		// Presses L on each check until the player's left edge reaches the item's right edge.
		Emulator.waitFor("the player on item 71", () -> {
			keys(L);
			return GameScreen.player.left <= water.right;
		});
		// Two frames leave time for a New item! box to appear if one would.
		Emulator.frames(2);
		assertNull(Emulator.topDialog());
		assertNull(GameScreen.itemList.find(71));
	}

	@Test
	public void theRoomsSortByRowThenColumnAndAKindSpreadsAlongARun() throws Exception {
		freshEditMap();
		assertEquals("20,27:0 22,27:0 11,29:0 14,29:0 16,29:0", rooms());
		call("addPlacement", 24, 27, 0);
		call("addPlacement", 5, 20, 0);
		assertEquals("5,20:0 20,27:0 22,27:0 24,27:0 11,29:0 14,29:0 16,29:0", rooms());
		// A kind set on one room spreads to the rooms 2, 4, ... columns away on its row.
		setCursor(22, 27);
		// The kind spreads by steps of 2 columns along the run: from 22,27 to 20,27 and 24,27.
		// From 14,29 it reaches 16,29 but not 11,29, three columns away.
		assertEquals(4, GameScreen.setPlacementKind(4));
		setCursor(14, 29);
		assertEquals(2, GameScreen.setPlacementKind(2));
		assertEquals("-1 only reads the kind", 2, GameScreen.setPlacementKind(-1));
		assertEquals("5,20:0 20,27:4 22,27:4 24,27:4 11,29:0 14,29:2 16,29:2", rooms());
		// Per-cell arrays are row-major, 32 cells to a row.
		assertEquals(4, ((byte[]) field("cellColors"))[27 * 32 + 24]);
		// A new room dropped 2 columns from a room takes its kind.
		GameScreen.steps = 100;
		GameScreen.instance.handleKey(69);
		setCursor(18, 29);
		GameScreen.instance.handleKey(11);
		assertEquals("5,20:0 20,27:4 22,27:4 24,27:4 11,29:0 14,29:2 16,29:2 18,29:2", rooms());
	}

	@Test
	public void wallBitsMarkOpenGroundAboveAndBelowAndAnythingBeside() throws Exception {
		freshEditMap();
		// The starter cells: (13,30) between two rooms; (18,29) open right and a room left;
		// (19,29) open above and left; (19,28) open below and a room right.
		assertEquals(2 | 8, cell(13, 30));
		assertEquals(2 | 8, cell(18, 29));
		assertEquals(1 | 8, cell(19, 29));
		assertEquals(2 | 4, cell(19, 28));
		GameScreen.steps = 100;
		dig(1, 1);
		// Row 0 and column 0 are the border, so digging (1,1) finds nothing open above or to the
		// left.
		assertEquals("the border counts neither above nor left", 0, cell(1, 1));
		dig(2, 1);
		dig(1, 2);
		assertEquals(2 | 4, cell(1, 1));
		assertEquals(8, cell(2, 1));
		assertEquals(1, cell(1, 2));
		dig(30, 1);
		// Column 31 is the right border of the 32-wide map.
		assertEquals("nor right", 0, cell(30, 1));
		// Fill takes the cell back and its neighbours lose the bit.
		setCursor(1, 1);
		GameScreen.instance.handleKey(22);
		assertEquals(-1, cell(1, 1));
		assertEquals(0, cell(2, 1));
		assertEquals(0, cell(1, 2));
	}

	// --- the game ---

	private static void start() throws Exception {
		if (!started) {
			Emulator.startToTitle(false);
			started = true;
		}
	}

	/** A new starter burrow, reached as the scripts reach it, with the cursor in mode 1. */
	private static void freshEditMap() throws Exception {
		start();
		// With slot 168 empty the burrow is built fresh rather than restored.
		AppLoader.writeRecord(168, null);
		GameScreen.resetGameState();
		GameScreen.player = Sprite.newPlayer();
		GameScreen.itemList = new Sprite();
		GameScreen.selectedPage = null;
		// The old list lets arrived() tell the rebuilt burrow from the one before.
		Object old = GameScreen.pageList;
		GameScreen.setEntry(-254);
		arrived(-1, old);
		GameScreen.cursorMode = 1;
	}

	/** Waits until the intro has entered the screen (the room list changed) and let the player go. */
	private static void arrived(final int screen, final Object oldList) throws Exception {
		Emulator.waitFor("screen " + screen + " entered", () -> GameScreen.screen == screen && GameScreen.pageList != oldList
				&& Sprite.heldSprite == GameScreen.player);
		StoryTest.letGo();
	}

	private static void setCursor(int x, int y) throws Exception {
		Field fx = GameScreen.class.getDeclaredField("cursorX"), fy = GameScreen.class.getDeclaredField("cursorY");
		fx.setAccessible(true);
		fy.setAccessible(true);
		fx.setInt(null, x);
		fy.setInt(null, y);
		// clampCursor snaps the cursor to the room or cell at that spot, as the arrow keys do.
		call("clampCursor");
	}

	private static void dig(int x, int y) throws Exception {
		setCursor(x, y);
		GameScreen.instance.handleKey(21);
	}

	private static int cell(int x, int y) throws Exception {
		return ((byte[]) field("cells"))[y * 32 + x];
	}

	private static Placement placementAt(int x, int y) {
		for (int i = 0; i < GameScreen.pageList.size(); i++) {
			Placement p = (Placement) GameScreen.pageList.elementAt(i);
			if (p.x == x && p.y == y) {
				return p;
			}
		}
		return null;
	}

	/** The room list in its order, as "x,y:kind" items. */
	private static String rooms() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < GameScreen.pageList.size(); i++) {
			Placement p = (Placement) GameScreen.pageList.elementAt(i);
			b.append(i > 0 ? " " : "").append(p.x).append(',').append(p.y).append(':').append(p.kind);
		}
		return b.toString();
	}

	private static void assertCursor(int x, int y, int w, int h) throws Exception {
		assertEquals(x + "," + y + " " + w + "x" + h,
				field("cursorX") + "," + field("cursorY") + " " + field("cursorW") + "x" + field("cursorH"));
	}

	/** Items (9), then Add item (95): the list of the items to place (99). */
	private static void openItemList() throws Exception {
		Emulator.soft(true, 9);
		Emulator.waitForMenu(126);
		keys(FIRE);
		Emulator.waitForMenu(95);
	}

	/** In menu 126, Remove item (96) asks (381) naming the item; yes (3331) puts it back on the list. */
	private static void removeItem(Sprite item) throws Exception {
		Emulator.waitForMenu(126);
		keys(D, FIRE);
		Emulator.waitForDialog(3328);
		assertEquals(Strings.format(381, new String[] {item.getLabel()}), DemoTest.dialogText());
		keys(Emulator.LEFT_SOFT);
		Emulator.waitFor("the item back on the list", () -> GameScreen.itemList.find(item.key) == item);
	}

	// --- keys and widgets ---

	private static void keys(int... codes) throws Exception {
		for (int code : codes) {
			Emulator.key(code);
		}
	}

	/** The message with this text is up; OK closes it. */
	private static void okMessage(int text) throws Exception {
		Emulator.waitForDialog(512);
		assertEquals(Strings.get(text), DemoTest.dialogText());
		keys(Emulator.LEFT_SOFT);
		Emulator.waitFor("the message closed", () -> Emulator.topDialog() == null);
	}

	// --- GameScreen's private state ---

	private static Object get(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static Object field(String name) throws Exception {
		return get(null, GameScreen.class, name);
	}

	private static Object call(String name, Object... args) throws Exception {
		for (Method m : GameScreen.class.getDeclaredMethods()) {
			// Matches on name and argument count only, first match wins; boxed Integer arguments
			// unbox into int parameters.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				// Null receiver: only static methods can be called this way.
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
