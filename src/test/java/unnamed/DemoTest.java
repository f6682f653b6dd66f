package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import vallevel.Framework;

/**
 * A demo with a time limit: the demo rows of the title menu, a clock that halts in the pause menu,
 * the end-of-demo dialog that a level done opens, its Later answer back to the title, and Get more
 * games, which hands the upsell URL to platformRequest once and ends the MIDlet.
 */
public class DemoTest {

	/** The URLs handed to platformRequest; MicroEmulator only shows them and opens nothing. */
	static final Vector requests = new Vector();

	/** Starts in demo mode with the limit line given and gets past "Press any key". */
	static void startDemo(String limitLine) throws Exception {
		// MicroEmulator reports a platformRequest as a message whose text holds this prefix and
		// then the URL; only the part after the prefix is recorded.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				String prefix = "the following URL: ";
				if (text != null && text.indexOf(prefix) >= 0) {
					requests.addElement(text.substring(text.indexOf(prefix) + prefix.length()));
				}
			}
		});
		// Attribute lines of the emulated descriptor; the limit line picks between time and
		// play-count mode.
		Emulator.start("Glu-Demo-Enabled: true\nGlu-Demo-URL: http://localhost/demo\n"
				+ "Glu-Upsell-Enabled: true\nGlu-Upsell-URL: http://localhost/upsell\n" + limitLine + "\n");
		Emulator.waitForDialog(1024);
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(120);
		// Help shows over the title after the first dialog, and FIRE dismisses it.
		assertTrue(Panel.helpShown);
		Emulator.key(Emulator.FIRE);
		assertFalse(Panel.helpShown);
	}

	static String dialogText() throws Exception {
		// text is private in ScrollingLabel, so it is read by reflection.
		Field f = ScrollingLabel.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(Emulator.topDialog().label);
	}

	/** Takes Play demo (row 102) and answers Yes to the dialog showing the text given. */
	static void playDemo(String text) throws Exception {
		// One step down from Buy full game (100) reaches Play demo (102).
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.waitForDialog(4352);
		assertEquals(text, dialogText());
		Emulator.key(Emulator.LEFT_SOFT);
	}

	/** Skips the story and its script until the player can move on screen 2. */
	static void skipToPlay() throws Exception {
		Emulator.waitFor("play on screen 2", new Emulator.Condition() {
			// Each failed check presses Skip, so the wait also drives the story forward.
			public boolean holds() throws Exception {
				if (GameScreen.player != null && GameScreen.state == 0 && !ScriptRunner.isRunning()
						&& !Widget.displayBlocked) {
					return true;
				}
				Emulator.key(Emulator.LEFT_SOFT); // Skip
				return false;
			}
		});
		assertEquals(2, GameScreen.screen);
	}

	static boolean destroyed() throws Exception {
		// The MIDlet's destroyed flag is private, so it is read by reflection.
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(Framework.instance);
	}

	/**
	 * Waits for notifyDestroyed and the URL request, which MicroEmulator shows after it; the
	 * MIDlet's own shutdown (state 3) has run before them.
	 */
	static void waitForTheEnd() throws Exception {
		Emulator.waitFor("the MIDlet to end and the URL request", new Emulator.Condition() {
			public boolean holds() throws Exception {
				return destroyed() && requests.size() > 0;
			}
		});
		assertEquals(3, Emulator.appState());
	}

	@Test
	public void theClockHaltsInThePauseMenuAndALevelDoneEndsTheDemo() throws Exception {
		startDemo("Glu-Demo-Play-Time: 600");
		MenuScreen title = null;
		// Walks the display ring from display.next back to display; the last shown MenuScreen is
		// kept.
		for (ListNode n = GameCanvas.display.next; n != GameCanvas.display; n = n.next) {
			if (n instanceof MenuScreen && ((MenuScreen) n).isShown()) {
				title = (MenuScreen) n;
			}
		}
		Field f = OptionMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		// OptionMenu's rows are private; each row's first int is its id.
		int[][] rows = (int[][]) f.get(title.cursor);
		int[] ids = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			ids[i] = rows[i][0];
		}
		// Buy full game, Play demo, Get more games, then Options (a submenu), Help, About, Exit.
		assertArrayEquals(new int[] {100, 102, 101, -17, 32, 31, 6}, ids);

		playDemo("You can play this demo for 600 seconds. Play now?");
		assertTrue(DemoManager.timing);
		skipToPlay();
		// The clock has to be running first, or the halt check below would prove nothing.
		Emulator.waitFor("the clock", new Emulator.Condition() {
			public boolean holds() {
				return DemoManager.playedMillis > 0;
			}
		});

		// The pause menu (right soft key) halts the clock; Resume runs it on.
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(121);
		assertTrue(DemoManager.timerHalted);
		long played = DemoManager.playedMillis;
		// A full second in which a running clock would have moved.
		Thread.sleep(1000);
		assertEquals("halted in the pause menu", played, DemoManager.playedMillis);
		Emulator.key(Emulator.FIRE); // Resume (36)
		assertFalse(DemoManager.timerHalted);
		final long resumed = DemoManager.playedMillis;
		Emulator.waitFor("the clock again", new Emulator.Condition() {
			public boolean holds() {
				return DemoManager.playedMillis > resumed;
			}
		});
		// A level done ends a timed demo: dialog 4608 over the level complete dialog, Buy (left,
		// 4621) or Later (right, 4616), which leaves no dialog of the game behind the title.
		StoryTest.playWorldOne();
		Emulator.waitForDialog(4608);
		assertFalse("the clock stops", DemoManager.timing);
		assertTrue(DemoManager.demoOver);
		// RIGHT_SOFT is Later, which must request no URL.
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.waitForMenu(120);
		assertNull(Emulator.topDialog());
		assertEquals(0, requests.size());
		// Two steps down from Buy full game reach Get more games (101).
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		waitForTheEnd();
		assertTrue(DemoManager.browserLaunched);
		assertEquals("http://localhost/upsell", requests.elementAt(0));
		// The browser is asked once only.
		DemoManager.openDemo();
		// Gives a second request time to show up if one were made.
		Thread.sleep(300);
		assertEquals(1, requests.size());
	}
}
