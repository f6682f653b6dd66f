package unnamed;

import java.io.File;
import java.io.FileWriter;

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
		File jad = File.createTempFile("program", ".jad");
		jad.deleteOnExit();
		String descriptor = new String(AppLoader.readAll(Emulator.class.getResourceAsStream("/program.jad")), "UTF-8");
		for (String line : extraDescriptorLines.split("\n")) {
			if (line.indexOf(':') > 0) {
				descriptor = descriptor.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*\n", "");
			}
		}
		FileWriter out = new FileWriter(jad);
		out.write(descriptor + extraDescriptorLines);
		out.close();
		Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml",
				"--propertiesjad", jad.getAbsolutePath(), "vallevel.Framework"});
		waitFor("the MIDlet to start", new Condition() {
			public boolean holds() {
				return Framework.canvas != null;
			}
		});
	}

	/** Answers the first question (sound) and waits for the title menu behind the splash. */
	public static void startToTitle(boolean sound) throws Exception {
		start("");
		waitForDialog(1024);
		key(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitForMenu(120);
	}

	/** From the title menu, starts a new game, skips its first script and waits for play. */
	public static void newGame() throws Exception {
		key(FIRE);
		waitForMenu(50);
		key(UP);
		key(FIRE);
		waitFor("the story banner", new Condition() {
			public boolean holds() {
				return GameScreen.state == 2;
			}
		});
		while (GameScreen.state == 2) {
			key(LEFT_SOFT); // Skip: ends the banner's current line
		}
		waitFor("screen 2", new Condition() {
			public boolean holds() {
				return GameScreen.screen == 2 && GameScreen.state == 0 && GameScreen.player != null;
			}
		});
		Thread.sleep(300);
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
		key(RIGHT_SOFT);
		waitForMenu(121);
		key(UP);
		key(FIRE);
		waitForDialog(1536);
		key(LEFT_SOFT);
		waitForMenu(120);
	}

	public static void waitForMenu(final int menuType) throws Exception {
		waitFor("menu " + menuType, new Condition() {
			public boolean holds() {
				return Widget.getActiveValue() == menuType;
			}
		});
		Thread.sleep(200);
	}

	/** Types phone keys given as characters: digits, '*' and '#'. */
	public static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
	}

	/**
	 * Presses and releases a key through the emulator's event thread, as its keypad does, then
	 * lets the game run a few frames.
	 */
	public static void key(int code) throws Exception {
		hold(code, 80);
		Thread.sleep(250);
	}

	/** Holds a key down for the time given. */
	public static void hold(int code, long millis) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(Framework.instance).getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(millis);
		display.keyReleased(code);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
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
		java.lang.reflect.Field f = Framework.class.getDeclaredField("appState");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** The newest shown message dialog, or null. */
	public static MenuItem topDialog() {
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
