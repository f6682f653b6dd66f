package unnamed;

/**
 * Text table of the loaded locale pack. Lines of the pack's strings file are "id=text"; a
 * backslash-n in the text is a line break and {0}, {1}... are argument slots.
 */
public final class Strings {

	private static String[] table = new String[0];

	/** Reads the pack's table; ids the file does not hold read as empty text. */
	public static void load(byte[] data) throws Exception {
		// split breaks only on '\n' and trims, so a "\r\n" line loses its '\r' and indented lines
		// still parse.
		String[] lines = split(new String(data, "UTF-8"));
		// The first pass only sizes the table. Ids may come in any order and leave gaps. A key
		// that is not a number throws here, before the old table is replaced.
		int max = -1;
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			// eq > 0 skips blank lines, lines with no '=' and lines with an empty id; '#' marks a
			// comment line.
			if (eq > 0 && lines[i].charAt(0) != '#') {
				max = Math.max(max, Integer.parseInt(lines[i].substring(0, eq)));
			}
		}
		// A pack with no entries gives max -1 and an empty table, so every id reads "".
		table = new String[max + 1];
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			if (eq > 0 && lines[i].charAt(0) != '#') {
				// A repeated id keeps the text of its last line.
				table[Integer.parseInt(lines[i].substring(0, eq))] = unescape(lines[i].substring(eq + 1));
			}
		}
	}

	/** The lines of a text, each trimmed. */
	static String[] split(String text) {
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
			lines.addElement(text.substring(start, end).trim());
		}
		// The text after the last '\n' is always added, so a trailing line break yields one empty
		// last line.
		lines.addElement(text.substring(start).trim());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static String unescape(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only backslash-n is an escape; any other backslash is kept as written.
			if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
				out.append('\n');
				i++;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static String get(int id) {
		// Gaps and out-of-range ids read as "", never null.
		return id >= 0 && id < table.length && table[id] != null ? table[id] : "";
	}

	/** The text of id with each {n} replaced by args[n]. */
	public static String get(int id, String[] args) {
		String text = get(id);
		for (int i = 0; i < args.length; i++) {
			String slot = "{" + i + "}";
			int at;
			// Slots are filled in index order, so a "{1}" inside args[0] is itself replaced when i
			// reaches 1.
			while ((at = text.indexOf(slot)) >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + slot.length());
			}
		}
		return text;
	}

	public static String format(int id, String[] args) {
		return get(id, args);
	}

	/**
	 * Where the line after one ending at end starts: past one line break, or past the spaces at
	 * which the line was wrapped.
	 */
	public static int nextLineStart(String text, int end) {
		// After a hard break exactly one '\n' is skipped and leading spaces stay as the next
		// line's indent; after a wrap all the spaces go.
		if (end < text.length() && text.charAt(end) == '\n') {
			return end + 1;
		}
		while (end < text.length() && text.charAt(end) == ' ') {
			end++;
		}
		return end;
	}
}
