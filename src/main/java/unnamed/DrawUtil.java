/*
 * Static helpers for the UI: integer math (clamping, bit scans, table-based sine and cosine,
 * easing steps), word wrapping, and framed or tiled drawing on the 240×320 screen. They also read
 * a single direction key into dirX and dirY, and wrap record storage in data streams. wrapText
 * leaves maxWidth and totalHeight as side results, and drawWrappedText reads them straight after
 * its call, so those fields only describe the latest wrap. Record writes go beginWrite, fill the
 * returned stream, then endWrite. Reads go beginRead then endRead. Each pair shares one set of
 * static streams, so only one write and one read can be open at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

public final class DrawUtil {

    public static Random random = new Random();
    public static Input rng = new Input();
    public static int maxWidth;
    public static int totalHeight;

    /**
     * Folds the generator's value into the bound by remainder, e.g. -17 with bound 5 gives 17 % 5
     * = 2. A zero bound throws ArithmeticException.
     */
    public static int nextRandom(int bound) {
        return Math.abs(rng.nextInt()) % bound;
    }

    /**
     * Argument order is min, value, max: clamp(0, 7, 5) gives 5 and clamp(0, -3, 5) gives 0.
     */
    public static int clamp(int min, int value, int max) {
        return value >= min ? value <= max ? value : max : min;
    }

    /**
     * Scans upward from bit 0, e.g. mask 12 (binary 1100) gives 2. A mask of 0 finds no bit and
     * gives -1.
     */
    public static byte lowestBitIndex(int mask) {
        for (byte i = 0; i < 32; i++) {
            if ((mask & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tests and shifts off the lowest bit each pass, e.g. 11 (binary 1011) gives 3.
     */
    public static int bitCount(int mask) {
        int count = 0;
        while (mask != 0) {
            if ((mask & 1) != 0) {
                count++;
            }
            mask >>= 1;
        }
        return count;
    }

    /** Resets the clip to the full 240×320 screen. */
    public static void resetClip(Graphics graphics) {
        if (graphics != null) {
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Font 1 and a very large width, so the width limit is not what ends a line here; line ends
     * come from Graphics.lineEnd.
     */
    public static String[] splitText(String string) {
        return wrapText(string, 1, 8388607);
    }

    /**
     * Each line runs from start to Graphics.lineEnd, and Strings.nextLineStart gives the next
     * start, which must move past start or the loop never ends. An empty string gives an empty
     * array, maxWidth 0 and totalHeight 0. Three lines in a font 12 high give totalHeight 36.
     */
    public static String[] wrapText(String string, int font, int wrap) {
        Vector<String> lines = new Vector<>();
        int start = 0;

        while (start < string.length()) {
            int end = Graphics.lineEnd(string, start, font, wrap);
            String line = string.substring(start, end);
            lines.addElement(line);
            start = Strings.nextLineStart(string, end);
        }

        String[] result = new String[lines.size()];
        // Reset first so a wider line from an earlier call does not carry over.
        maxWidth = 0;

        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
            maxWidth = Math.max(maxWidth, Graphics.stringWidth(font, result[i]));
        }

        totalHeight = result.length * Graphics.fontHeight(font);
        return result;
    }

    public static void drawWrappedText(Graphics graphics, String string, int x, int y, int font, int wrap, int anchor) {
        String[] lines;
        if ((lines = wrapText(string, font, wrap)) == null) return;
        // Bits 2 and 32 move the whole block: with totalHeight 36, bit 2 moves y up 18 and bit 32
        // moves it up 36.
        if ((anchor & 2) != 0) y -= totalHeight / 2;
        else if ((anchor & 32) != 0) y -= totalHeight;
        // Keeps bits 1, 4 and 8 only, since the vertical bits are already applied to y and each
        // line is placed by its own y.
        anchor = anchor & 13;
        int rowHeight = Graphics.fontHeight(font);

        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x, y, anchor);
            y += rowHeight;
        }
    }

    /**
     * Six ints per layout index. Column 0 is the first of eight consecutive frame images, column 1
     * the interior fill colour, and column 5 the value getRowHeight returns.
     */
    private static final int[] layoutData = new int[]{
        1059, 0, 13041831, 16737474, 0, 11,
        1067, 16737474, 16756976, 0, -1, 6,
        1091, 16777215, 16777215, 0, -1, 7,
        1075, 6608383, 11598335, 0, -1, 7
    };

    public static int getRowHeight(int index) {
        return layoutData[index * 6 + 5];
    }

    /**
     * Builds a frame from eight images starting at the layout's tile: +0 to +3 are corners, +4 and
     * +5 the side edges, +6 and +7 the top and bottom stripes. The interior is then filled.
     * Nothing is drawn when height is under 4 or width is under twice the corner width. The clip
     * is left changed, so callers reset it.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int layout) {
        if (graphics != null && height >= 4) {
            int off = layout * 6;
            int tile = layoutData[off + 0];
            int cornerWidth = Graphics.imageWidth(tile);
            int cornerHeight = cornerWidth * 2;
            if (width < cornerHeight) return;
            // Corners are clipped to their own half so that, in a short frame, top and bottom
            // corners do not overlap; height 25 gives halves of 12 and 13.
            int topHalf = height / 2;
            int bottomHalf = height - topHalf;
            // The stripe image's height is also the step for the horizontal stripes and the side
            // edges.
            int stripe = Graphics.imageHeight(tile + 6);
            graphics.setClip(x, y, width, topHalf);
            graphics.drawImage(tile, x, y, 20);
            graphics.drawImage(tile + 1, x + width, y, 24);
            graphics.setClip(x, y + topHalf, width, bottomHalf);
            graphics.drawImage(tile + 2, x, y + height, 36);
            graphics.drawImage(tile + 3, x + width, y + height, 40);
            int rightX = x + width - cornerWidth;
            // Clipping at rightX stops the stripes before the right corner even when the last
            // stripe would overhang it.
            graphics.setClip(0, y, rightX, topHalf);

            for (int xi = x + cornerWidth; xi < rightX; xi += stripe) {
                graphics.drawImage(tile + 6, xi, y, 20);
            }

            graphics.setClip(0, y + topHalf, rightX, bottomHalf);

            for (int xi = x + cornerWidth; xi < rightX; xi += stripe) {
                graphics.drawImage(tile + 7, xi, y + height, 36);
            }

            int rightWall = y + height - cornerWidth;
            // Stops the side edges above the bottom corners.
            graphics.setClip(0, 0, 240, rightWall);

            for (int yi = y + cornerWidth; yi < rightWall; yi += stripe) {
                graphics.drawImage(tile + 4, x, yi, 20);
                graphics.drawImage(tile + 5, x + width, yi, 24);
            }

            graphics.color = layoutData[off + 1];
            graphics.fillRect(x + cornerWidth, y + cornerWidth, width - cornerHeight, height - cornerHeight);
        }
    }

    /**
     * The modulo moves the first tile to within one tile left of x, so a growing offset scrolls
     * the pattern. With tile width 16 and offsetX 37, drawing starts at x - 5. The clip is left
     * set to the rectangle.
     */
    public static void fillTiled(Graphics graphics, int tile, int x, int y, int width, int height, int offsetX, int offsetY) {
        graphics.setClip(x, y, width, height);
        int tileWidth = Graphics.imageWidth(tile);
        int tileHeight = Graphics.imageHeight(tile);

        for (int xi = x - offsetX % tileWidth; xi < x + width; xi += tileWidth) {
            for (int yi = y - offsetY % tileHeight; yi < y + height; yi += tileHeight) {
                graphics.drawImage(tile, xi, yi, 20);
            }
        }
    }

    /**
     * The last tile may reach past y + height because nothing clips it; the clip is reset
     * afterwards.
     */
    public static void drawVerticalTiles(Graphics graphics, int tile, int x, int y, int height) {
        int tileHeight = Graphics.imageHeight(tile);
        int end = y + height;

        for (int i = y; i < end; i += tileHeight) {
            graphics.drawImage(tile, x, i, 17);
        }

        resetClip(graphics);
    }

    public static int dirX;
    public static int dirY;

    /**
     * keyMask is compared for equality, so only a single held direction counts; any combined mask
     * gives no direction and false. As a result at most one of dirX and dirY is non-zero.
     */
    public static boolean readDirection() {
        dirY = 0;
        dirX = 0;
        if ((GameCanvas.keyMask == 1)) dirX = -1;
        if ((GameCanvas.keyMask == 2)) dirX = 1;
        if ((GameCanvas.keyMask == 4)) dirY = -1;
        if ((GameCanvas.keyMask == 8)) dirY = 1;
        if (dirX == 0 && dirY == 0) return false;
        return true;
    }

    /**
     * Correct for values down to -modulus, e.g. (-1, 5) gives 4.
     */
    public static int wrapIndex(int value, int modulus) {
        return (value + modulus) % modulus;
    }

    private static ByteArrayOutputStream outBuffer;
    private static DataOutputStream outStream;
    private static ByteArrayInputStream inBuffer;
    private static DataInputStream inStream;

    /**
     * Starts a fresh buffer, dropping any write not yet ended.
     */
    public static DataOutputStream beginWrite() {
        outBuffer = new ByteArrayOutputStream();
        outStream = new DataOutputStream(outBuffer);
        return outStream;
    }

    /**
     * A negative id closes the streams without storing anything. It must follow beginWrite, since
     * outBuffer is read before the null checks. Errors while closing are ignored.
     */
    public static void endWrite(int recordId) {
        if (recordId >= 0) {
            AppLoader.writeRecord(recordId, outBuffer.toByteArray());
        }

        try {
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }

            if (outBuffer != null) {
                outBuffer.close();
                outBuffer = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Returns null for a negative id or when no record is found, so callers must check before
     * reading.
     */
    public static DataInputStream beginRead(int recordId) {
        inBuffer = null;
        inStream = null;

        if (recordId < 0) return null;

        byte[] data;
        if ((data = AppLoader.readRecord(recordId)) != null) {
            inBuffer = new ByteArrayInputStream(data);
            inStream = new DataInputStream(inBuffer);
        }

        return inStream;
    }

    public static void endRead() {
        try {
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }

            if (inBuffer != null) {
                inBuffer.close();
                inBuffer = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Takes degrees of 0 or more and folds them onto the 0..90 table by symmetry. 150 reads entry
     * 30, and 210 gives minus entry 30.
     */
    public static int sinDegrees(int degrees) {
        int angle = degrees % 360;
        if (angle <= 90) return Tables.SINE_TABLE[angle];
        if (angle <= 180) return Tables.SINE_TABLE[180 - angle];
        if (angle <= 270) return -Tables.SINE_TABLE[angle - 180];
        return -Tables.SINE_TABLE[360 - angle];
    }

    /**
     * Uses cos(a) = sin(a + 90), so cosDegrees(0) reads table entry 90.
     */
    public static int cosDegrees(int degrees) {
        return sinDegrees(degrees + 90);
    }

    /**
     * period must be at least 2. With period 4, values 0..6 give 0,1,2,3,2,1,0, then the pattern
     * repeats.
     */
    public static int triangleWave(int value, int period) {
        period--;
        return Math.abs((value + period) % (period * 2) - period);
    }

    /**
     * Moves half the remaining distance, capped at speed; a distance of 1 lands on the target.
     * Going from 0 to 10 with speed 3 takes 0, 3, 6, 8, 9, 10.
     */
    public static int stepToward(int current, int target, int speed) {
        int delta = target - current;
        if (delta == 0) return current;
        if (Math.abs(delta) >= 2) {
            delta = clamp(-speed, delta / 2, speed);
        }
        return current + delta;
    }

    /**
     * Fixed step that never overshoots, e.g. 8 toward 10 with speed 5 gives 10.
     */
    public static int approach(int current, int target, int speed) {
        if (target >= current) return Math.min(current + speed, target);
        return Math.max(current - speed, target);
    }

    /**
     * Draws count consecutive image ids at the same point, later ones over earlier ones.
     */
    public static void drawRepeated(Graphics graphics, int firstImage, int x, int y, int anchor, int count) {
        for (int i = 0; i < count; i++) {
            graphics.drawImage(firstImage + i, x, y, anchor);
        }
    }
}
