package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import vallevel.Framework;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode, with the system class
 * loader so that tests see the game's statics, and plays keys into its canvas.
 */
public final class Emulator {

	public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * Starts the MIDlet with the shipped descriptor, where each extra descriptor line given
	 * replaces the line of its property or is added.
	 */
	public static void start(String extraDescriptorLines) throws Exception {
		// The descriptor is written to a temporary file because the emulator reads it by path; the
		// file is removed when the test JVM ends.
		File jad = File.createTempFile("program", ".jad");
		jad.deleteOnExit();
		String descriptor = new String(AppLoader.readAll(Emulator.class.getResourceAsStream("/program.jad")), "UTF-8");
		for (String line : extraDescriptorLines.split("\n")) {
			// Only lines with a property name before the colon replace anything. start("") splits
			// to one empty line, so the shipped descriptor stays as it is.
			if (line.indexOf(':') > 0) {
				// With (?m), ^ matches at every line start, so each line beginning with "Name:" is
				// dropped together with its newline.
				descriptor = descriptor.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*\n", "");
			}
		}
		FileWriter out = new FileWriter(jad);
		// Extra lines are appended as given, so callers end each one with "\n", as in "Glu-Locale:
		// multi\n".
		out.write(descriptor + extraDescriptorLines);
		out.close();
		Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml",
				"--propertiesjad", jad.getAbsolutePath(), "vallevel.Framework"});
		// The canvas is polled for rather than assumed to exist once Headless.main returns.
		waitFor("the MIDlet to start", new Condition() {
			public boolean holds() {
				return Framework.canvas != null;
			}
		});
	}

	/** Answers the first question (sound) and waits for the title menu behind the splash. */
	public static void startToTitle(boolean sound) throws Exception {
		start("");
		// Dialog 1024 is the sound question; left soft answers Yes, right soft answers No. Menu
		// 120 is the title menu.
		waitForDialog(1024);
		key(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitForMenu(120);
	}

	/** From the title menu, starts a new game, skips its first script and waits for play. */
	public static void newGame() throws Exception {
		key(FIRE);
		waitForMenu(50);
		key(UP); // wraps to Start (30)
		startGame();
	}

	/** From menu 50 on Start (30): skips the story banner and the first script, and waits for play. */
	public static void startGame() throws Exception {
		key(FIRE);
		waitFor("the story banner", new Condition() {
			public boolean holds() {
				return GameScreen.state == 2;
			}
		});
		// Each key() waits for frames, so this loop presses Skip once per banner line rather than
		// spinning.
		while (GameScreen.state == 2) {
			key(LEFT_SOFT); // Skip: ends the banner's current line
		}
		waitFor("screen 2", new Condition() {
			public boolean holds() {
				return GameScreen.screen == 2 && GameScreen.state == 0 && GameScreen.player != null;
			}
		});
		frames(2); // the frame that set them may still be entering the screen and starting script 0
		// Skip is pressed only while script 0 runs.
		if (ScriptRunner.isRunning()) {
			key(LEFT_SOFT);
		}
		waitFor("script 0 to be skipped", new Condition() {
			public boolean holds() {
				return !ScriptRunner.isRunning();
			}
		});
	}

	/** From play, quits through the in-game menu and its confirm to the title menu. */
	public static void quitToTitle() throws Exception {
		// The right soft key opens the in-game menu 121 once it shows command 18.
		soft(false, 18);
		waitForMenu(121);
		// Up then fire picks the row whose confirm is dialog 1536; left soft then answers it.
		key(UP);
		key(FIRE);
		waitForDialog(1536);
		key(LEFT_SOFT);
		waitForMenu(120);
	}

	/** The commands on the left and right soft keys (-1 for none). */
	public static byte[] softKeys() throws Exception {
		// The keys field is private. Index 0 is the left soft key and index 1 the right, read from
		// the current scene.
		java.lang.reflect.Field f = MenuPanel.class.getDeclaredField("keys");
		f.setAccessible(true);
		return (byte[]) f.get(GameCanvas.scene);
	}

	/** Waits until the soft key shows the command, then presses it. */
	public static void soft(final boolean left, final int command) throws Exception {
		waitFor("soft key " + command, new Condition() {
			public boolean holds() throws Exception {
				return softKeys()[left ? 0 : 1] == command && GameCanvas.hasQueue;
			}
		});
		key(left ? LEFT_SOFT : RIGHT_SOFT);
	}

	/** Waits until the newest shown menu is of this type and has slid open (-1: no menu shown). */
	public static void waitForMenu(final int menuType) throws Exception {
		waitFor("menu " + menuType, new Condition() {
			public boolean holds() {
				MenuScreen menu = menu();
				// With no menu shown, only -1 holds. offset == height means the menu has fully
				// slid open.
				return menu == null ? menuType == -1 : menu.cursor.menuType == menuType && menu.offset == menu.height;
			}
		});
	}

	/** The newest shown menu screen, or null. */
	public static MenuScreen menu() {
		// The display list is circular with a sentinel, and walking prev from it finds the newest
		// node first. Unlike topDialog, this needs GameCanvas.display to be set.
		for (ListNode n = GameCanvas.display.prev; n != GameCanvas.display; n = n.prev) {
			if (n.key == 1 && ((Widget) n).isShown()) {
				return (MenuScreen) n;
			}
		}
		return null;
	}

	/** Types phone keys given as characters: digits, '*' and '#'. */
	public static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			// A char passes as its code, which is the MIDP key code for digits, '*' (42) and '#'
			// (35).
			key(keys.charAt(i));
		}
	}

	/** Presses and releases a key, as the emulator's keypad does; see hold. */
	public static void key(int code) throws Exception {
		hold(code, 0);
	}

	/**
	 * Presses a key, holds it at least the time given, and releases it. Each event goes through
	 * the emulator's event queue and is waited on until the game has taken it, so what a press
	 * does at once is done when this returns, and the key was down for the frames that read it.
	 */
	public static void hold(int code, long millis) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(Framework.instance).getDisplayAccess();
		display.keyPressed(code);
		taken();
		// key() holds for 0 ms.
		Thread.sleep(millis);
		display.keyReleased(code);
		taken();
	}

	/**
	 * Waits until the key event sent last has reached the canvas (an ended MIDlet's events go
	 * nowhere), then, while the frame loop runs, for two frames: the second one started after
	 * the event was queued, so its update has handled it.
	 */
	private static void taken() throws Exception {
		final CountDownLatch delivered = new CountDownLatch(1);
		// callSerially's runnable is queued behind the key event sent just before, so it runs only
		// after that event was delivered.
		Framework.display.callSerially(new Runnable() {
			public void run() {
				delivered.countDown();
			}
		});
		waitFor("the key event to reach the canvas", new Condition() {
			public boolean holds() throws Exception {
				// A destroyed MIDlet never runs the runnable; without the appState check the wait
				// would time out.
				return delivered.getCount() == 0 || appState() == 3;
			}
		});
		frames(2);
	}

	/**
	 * Waits until the game's frame loop has run this many more frames. A loop that runs none
	 * (the language list, a paused or ended MIDlet) has nothing to wait for.
	 */
	public static void frames(int count) throws Exception {
		// The target is fixed before waiting, so frames already counted do not count toward it.
		final int frame = GameCanvas.frameCount + count;
		waitFor(count + " frames", new Condition() {
			public boolean holds() throws Exception {
				// The wait ends early when no frames will come: paused, on the language list, or
				// not running.
				return GameCanvas.frameCount >= frame || InputHandler.paused || !Framework.singleLocale || appState() != 2;
			}
		});
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 50 ms for up to 45 s. An exception from holds() ends the wait at once.
		long end = System.currentTimeMillis() + 45000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the newest shown message dialog is the one posting this action. */
	public static void waitForDialog(final int action) throws Exception {
		waitFor("dialog " + action, new Condition() {
			public boolean holds() {
				MenuItem item = topDialog();
				return item != null && item.action == action && GameCanvas.hasQueue;
			}
		});
	}

	/** The MIDlet's state: 2 running, 3 destroyed. */
	public static int appState() throws Exception {
		// appState is a private static, read by reflection.
		java.lang.reflect.Field f = Framework.class.getDeclaredField("appState");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** The newest shown message dialog, or null. */
	public static MenuItem topDialog() {
		// The list does not exist before the game has built it.
		if (GameCanvas.display == null) {
			return null;
		}
		for (ListNode node = GameCanvas.display.prev; node != GameCanvas.display; node = node.prev) {
			if (node instanceof MenuItem && ((MenuItem) node).isShown()) {
				return (MenuItem) node;
			}
		}
		return null;
	}
}
