/*
 * Tests argument filling, line wrapping and save records against a running midlet, which the class
 * setup starts once and leaves at dialog 1024 before any test runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the resource layer: argument filling, line breaking, and the save records. */
public class TextAndRecordTest {

	@BeforeClass
	public static void startTheMidlet() throws Exception {
		Emulator.start("");
		Emulator.waitForDialog(1024);
	}

	@Test
	public void argumentsFillEverySlotAndMissingIdsAreEmpty() {
		assertEquals("Version 1.0.0", DrawUtil.splitText(Strings.get(90, new String[] {"1.0.0"}))[1]);
		assertEquals("", Strings.get(9999));
	}

	@Test
	public void linesBreakAtLineEndsAndAtTheLastSpaceThatFits() {
		int w = Graphics.stringWidth(0, "aaa bbb");
		// The width is exactly that of "aaa bbb", so the break falls at the last space and "ccc"
		// moves to line two.
		assertArrayEquals(new String[] {"aaa bbb", "ccc"}, DrawUtil.wrapText("aaa bbb ccc", 0, w));
		// Two line ends in a row keep an empty line between them.
		assertArrayEquals(new String[] {"a", "", "b"}, DrawUtil.wrapText("a\n\nb", 0, w));
		String[] cut = DrawUtil.wrapText("abcdefghij", 0, Graphics.stringWidth(0, "abc"));
		assertEquals("a word wider than the line is cut", "abc", cut[0]);
	}

	@Test
	public void recordsAreWrittenReadAndDropped() {
		AppLoader.writeRecord(180, new byte[] {1, 2});
		// A second write to the same id replaces the first.
		AppLoader.writeRecord(180, new byte[] {3});
		assertArrayEquals(new byte[] {3}, AppLoader.readRecord(180));
		// Writing null drops the record, so the read returns null.
		AppLoader.writeRecord(180, null);
		assertNull(AppLoader.readRecord(180));
	}
}
