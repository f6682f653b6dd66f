package unnamed;

/**
 * Single-row character input field; each cell cycles through space, letters and digits.
 */
public final class TextField extends Base {

    /** Encoded glyph indices for each text field cell. */
    private int[] charCodes;

    /** Number of characters displayed by this field. */
    private int length;

    /** Selected character index. */
    private int cursor;

    /** Measured font height. */
    private int fontHeight;

    /** Measured width of one input cell. */
    private int cellWidth;

    /** Vertical padding around the text. */
    private int padding;

    /**
     * Creates a text field.
     *
     * @param text initial text
     * @param maxLen maximum number of characters
     * @param alphaOnly unused
     */
    public TextField(String text, int maxLen, boolean alphaOnly) {
        length = maxLen;
        fontHeight = Graphics.fontHeight(0);
        padding = 5;
        cursor = 0;
        cellWidth = Graphics.stringWidth(0, "W");
        charCodes = new int[maxLen];
        // Text longer than maxLen goes past the array and throws.
        for (int i = 0; i < text.length(); i++) {
            charCodes[i] = encodeChar(text.charAt(i));
        }
        prefHeight = fontHeight + padding * 2;
        // Two extra cells of width hold the side arrows.
        width = cellWidth * (maxLen + 2);
    }

    /** Draws the cells, the cursor frame and the arrow marks. */
    public final void paint(Graphics g, int x, int y) {
        DrawUtil.resetClip(g);
        int y2 = y + padding;
        int cursorX = 0;
        DrawUtil.resetClip(g);
        g.setFont(0);

        // Two passes: pass 0 draws backgrounds, pass 1 draws text
        for (int pass = 0; pass < 2; pass++) {
            // First cell center: the row of length cells is centered in the width, plus half a
            // cell.
            int cx = x + (width - length * cellWidth) / 2 + cellWidth / 2;

            // Draw each character slot
            for (int i = 0; i < charCodes.length; i++) {
                if (i == cursor) {
                    cursorX = cx;
                    if (pass == 0) {
                        // Draw selection box around current cursor character
                        DrawUtil.drawFrame(g, cx - cellWidth / 2 - 3, y - 5, cellWidth + 6, height + 10, 1);
                    }
                }
                if (pass == 1) {
                    g.textStyle = i == cursor ? 0 : 1; // color 0 on cursor, 1 otherwise
                    g.drawString(decodeChar(charCodes[i], i), cx, y2, 17);
                }
                // next cell
                cx += cellWidth;
            }
        }

        // Side arrows and the cursor's top/bottom marks

        int vCenter = y + prefHeight / 2;
        DrawUtil.resetClip(g);
        g.drawImage(1087, x, vCenter, 6);
        g.drawImage(1088, (x + width) - 2, vCenter, 10);
        g.drawImage(1085, cursorX, y + 4, 33);
        g.drawImage(1086, cursorX, (y + height) - 4, 17);
    }

    // --- Character encoding: 0=space, 1-26=A-Z, 27-36=0-9 ---

    /** Converts a character to the compact field index used by this input field. */
    private static int encodeChar(char c) {
        if (c >= 'A' && c <= 'Z') return (c - 'A') + 1;
        if (c >= 'a' && c <= 'z') return (c - 'a') + 1;
        if (c >= '0' && c <= '9') return (c - '0') + 1 + 26;
        return 0; // space
    }

    /** Converts a field index back to text; letters are uppercase at position 0, lowercase elsewhere. */
    private static String decodeChar(int code, int position) {
        if (code == 0) return " ";
        // Only position 0 shows an uppercase letter, so "ab" is read back as "Ab".
        if (code <= 26) return "" + (char) ((position == 0 ? 'A' : 'a') + (code - 1));
        return "" + (char) ('0' + (code - 26 - 1));
    }

    /** Returns the current text with field padding removed. */
    public final String getText() {
        String result = "";
        for (int i = 0; i < length; i++) {
            result += decodeChar(charCodes[i], i);
        }
        // trim drops padding spaces at both ends, so unfilled cells and leading blank cells are
        // lost.
        return result.trim();
    }

    /** Applies directional input to the cells and returns whether there was any. */
    public final boolean handleInput() {
        if (!DrawUtil.readDirection()) {
            return false;
        }
        // Adding 37 first keeps the result non-negative; code 0 with dirY -1 wraps to 36, which is
        // '9'.
        charCodes[cursor] = (charCodes[cursor] + 37 + DrawUtil.dirY) % 37; // cycle 37 chars (26+1+10)
        // Cursor wraps both ways; adding length first keeps index 0 minus 1 at length-1.
        cursor = (cursor + length + DrawUtil.dirX) % length;
        return true;
    }

    public final void tick() {
        if (GameCanvas.tickDue) {
            handleInput();
        }
    }
}
