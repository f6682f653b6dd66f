package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import vallevel.Framework;

/**
 * Loads the locale packs and the game's data by numeric id. Ids below 166 are shipped with the
 * game under /d/; ids from 166 up are saved records kept in RMS, one record store each.
 */
public final class AppLoader {

	/** First id that lives in RMS rather than in the shipped data. */
	private static final int FIRST_SAVED = 166;

	/** Record id of the sound table handed to SoundPlayer. */
	private static final int SOUND_TABLE = 100;

	/** The data is read from the MIDlet's own resources, so nothing of the MIDlet is kept. */
	public static void init(Framework midlet) {
	}

	/** Path of the only pack when the descriptor does not ask for a language list. */
	public static String defaultPath() {
		return "/en/";
	}

	/** Loads the pack's strings and the sound table. */
	public static void loadFrom(String path) {
		try {
			Strings.load(readAll(AppLoader.class.getResourceAsStream(path + "strings.txt")));
			SoundPlayer.load(new DataInputStream(openStream(SOUND_TABLE)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The shipped locale packs, one path a line in /locales.txt. */
	public static String[] loadItems() {
		try {
			return Strings.split(new String(readAll(AppLoader.class.getResourceAsStream("/locales.txt")), "UTF-8").trim());
		} catch (Exception e) {
			// If the list cannot be read, the game still gets one pack: the default path.
			return new String[] {defaultPath()};
		}
	}

	/** The pack's own name, from the "#Name" first line of its strings file. */
	public static String packName(String path) {
		try {
			String text = new String(readAll(AppLoader.class.getResourceAsStream(path + "strings.txt")), "UTF-8");
			int end = text.indexOf('\n');
			// Index 1 skips the leading '#' of "#Name". A file with no line break uses all of its
			// text.
			return text.substring(1, end < 0 ? text.length() : end).trim();
		} catch (Exception e) {
			return path;
		}
	}

	/** Sounds are streamed from the shipped data rather than copied into arrays first. */
	public static boolean useByteArrays() {
		return false;
	}

	public static InputStream openStream(int id) {
		return AppLoader.class.getResourceAsStream("/d/" + id);
	}

	/** The data of an id, or null when there is none. */
	public static byte[] readRecord(int id) {
		try {
			// Ids below FIRST_SAVED come from /d/<id>. Any other id is record 1 of store "r<id>".
			if (id < FIRST_SAVED) {
				return readAll(openStream(id));
			}
			// The store is not created here, so an id never saved throws, and the catch returns
			// null.
			RecordStore store = RecordStore.openRecordStore("r" + id, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Stores a saved record; null data drops it. */
	public static void writeRecord(int id, byte[] data) {
		try {
			if (data == null) {
				// A store that does not exist makes this throw, and the catch passes over it.
				RecordStore.deleteRecordStore("r" + id);
				return;
			}
			RecordStore store = RecordStore.openRecordStore("r" + id, true);
			try {
				// A new store is empty. Its first added record gets id 1, which setRecord and
				// getRecord use afterwards.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/** Expands a packed map: (count, value) byte pairs. */
	public static byte[] unpack(int id) {
		byte[] packed = readRecord(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The count is read unsigned, so 200 repeats 200 times. For example, {3,7,2,0} expands to
		// 7,7,7,0,0. An odd trailing byte is not used.
		for (int i = 0; i + 1 < packed.length; i += 2) {
			for (int n = packed[i] & 0xFF; n > 0; n--) {
				out.write(packed[i + 1]);
			}
		}
		return out.toByteArray();
	}

	public static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read returns -1 at the end of the stream, and a return of 0 ends the loop too.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
