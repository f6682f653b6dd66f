package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game's drawing surface over the lcdui Graphics of the current frame. Images are drawn by
 * numeric id; the game ships no art, so each id is a blank outlined placeholder of the size listed
 * in /img.txt (sprite frames take theirs from LookupTable).
 */
public final class Graphics {

	/** lcdui anchor bits. */
	private static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;

	/** Text colours picked by textStyle. */
	private static final int[] TEXT_COLORS = {0xFFFFFF, 0xC8C8C8, 0xFFFFFF, 0xFFE060};

	/**
	 * Font ids index this array: 0 is small plain and 1 is bold medium. Any other id throws.
	 */
	private static final Font[] FONTS = {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
	};

	/**
	 * Placeholder images by id. They stay cached until applyPalette clears them.
	 */
	private static Hashtable images = new Hashtable();
	private static int[] sizeTable;
	private static Graphics bound;

	/** Fill and outline colour. */
	public int color;

	/** Index of the text colour. */
	public int textStyle;

	public int clipMode;
	public int clipOffset;

	private javax.microedition.lcdui.Graphics g;
	private int font;

	/** Binds the lcdui Graphics of the frame being painted, which starts black in font 0. */
	public final void render(javax.microedition.lcdui.Graphics frame) {
		g = frame;
		// resetClip acts on the surface that rendered last.
		bound = this;
		font = 0;
		// The screen is taken as 240x320 here and in resetClip. Every frame starts fully cleared
		// to black.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	public static int fontHeight(int font) {
		return FONTS[font].getHeight();
	}

	public static int stringWidth(int font, String text) {
		return text == null ? 0 : FONTS[font].stringWidth(text);
	}

	/** Offset from a text line's top to where its glyphs are drawn. */
	public static int getLineGap(int font) {
		return 0;
	}

	/**
	 * Where a line that starts at start ends: at a line break, or at the last space that keeps
	 * the line within wrap pixels; a word wider than wrap is cut.
	 */
	public static int lineEnd(String text, int start, int font, int wrap) {
		int lastSpace = -1;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				return i;
			}
			// This is the width of the characters from start through i, so the first character
			// that does not fit ends the line.
			if (FONTS[font].substringWidth(text, start, i - start + 1) > wrap) {
				// If the overflowing character is a space, the line ends just before it.
				if (c == ' ') {
					return i;
				}
				// A space at start does not count as a break. The cut keeps at least one
				// character, so a caller stepping by line ends always moves forward.
				return lastSpace > start ? lastSpace : Math.max(i, start + 1);
			}
			if (c == ' ') {
				lastSpace = i;
			}
		}
		return text.length();
	}

	public static int imageWidth(int id) {
		return size(id)[0];
	}

	public static int imageHeight(int id) {
		return size(id)[1];
	}

	private static int[] size(int id) {
		byte[] box = LookupTable.lookup(0, id);
		// A 4-byte LookupTable box {xOff, yOff, w, h} wins over /img.txt. Its bytes are signed, so
		// it can hold sizes up to 127 only.
		if (box.length == 4) {
			return new int[] {box[2], box[3]};
		}
		if (sizeTable == null) {
			sizeTable = readSizes();
		}
		// The first range holding the id wins. An id in no range is 16x16.
		for (int i = 0; i + 3 < sizeTable.length; i += 4) {
			if (id >= sizeTable[i] && id <= sizeTable[i + 1]) {
				return new int[] {sizeTable[i + 2], sizeTable[i + 3]};
			}
		}
		return new int[] {16, 16};
	}

	/** Lines of /img.txt: first id, last id, width, height. */
	private static int[] readSizes() {
		try {
			String text = new String(AppLoader.readAll(Graphics.class.getResourceAsStream("/img.txt")), "UTF-8");
			java.util.Vector values = new java.util.Vector();
			int start = -1;
			// The loop runs one past the end so that a number ending the file is still taken. Any
			// non-digit separates numbers, and minus signs are dropped.
			for (int i = 0; i <= text.length(); i++) {
				boolean digit = i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9';
				if (digit && start < 0) {
					start = i;
				} else if (!digit && start >= 0) {
					values.addElement(text.substring(start, i));
					start = -1;
				}
			}
			int[] result = new int[values.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = Integer.parseInt((String) values.elementAt(i));
			}
			return result;
		} catch (Exception e) {
			return new int[0];
		}
	}

	/** The placeholder of an id: a dark grey box with a lighter outline. */
	private static Image image(int id) {
		Integer key = new Integer(id);
		Image img = (Image) images.get(key);
		if (img == null) {
			// createRGBImage needs a positive size, so a 0 width or height becomes 1.
			int w = Math.max(imageWidth(id), 1);
			int h = Math.max(imageHeight(id), 1);
			int[] argb = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Edge pixels are the light outline and the rest is the dark fill. The alpha
					// byte FF makes both opaque.
					argb[y * w + x] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0xFF909090 : 0xFF404040;
				}
			}
			img = Image.createRGBImage(argb, w, h, true);
			images.put(key, img);
		}
		return img;
	}

	/** Makes an id ready before it is first drawn. */
	public static void setMark(int id, int unused) {
		image(id);
	}

	public static void loadData(int id) {
		image(id);
	}

	/** A new colour choice for the player icons: the cached images are made again. */
	public static void applyPalette(int palette) {
		// Clearing the cache makes every id build its image again on its next draw.
		images.clear();
	}

	public static void resetClip() {
		if (bound != null && bound.g != null) {
			bound.g.setClip(0, 0, 240, 320);
		}
	}

	public final void setFont(int font) {
		this.font = font;
	}

	public final void setColor(int rgb) {
		color = rgb;
	}

	public final void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public final void clipRect(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public final void drawRect(int x, int y, int w, int h) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	private static int left(int x, int w, int anchor) {
		// HCENTER is checked before RIGHT, and LEFT is the default. For example, 3 centres both
		// ways, 33 is centred above a bottom y, and 36 is left-aligned above a bottom y.
		return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
	}

	private static int top(int y, int h, int anchor) {
		return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
	}

	public final void drawImage(int id, int x, int y, int anchor) {
		Image img = image(id);
		// The top-left corner is worked out here, so lcdui always gets TOP | LEFT.
		g.drawImage(img, left(x, img.getWidth(), anchor), top(y, img.getHeight(), anchor), TOP | LEFT);
	}

	/**
	 * Draws another surface that was painted off screen. A surface here only wraps the frame it
	 * is bound to and keeps no image of its own, so there is nothing to copy.
	 */
	public final void drawImage(Graphics other, int x, int y, int anchor) {
	}

	public final void drawString(String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		Font f = FONTS[font];
		g.setFont(f);
		// A textStyle outside the table falls back to entry 0. The colour set here does not carry
		// into fillRect or drawRect, which set color again.
		g.setColor(textStyle >= 0 && textStyle < TEXT_COLORS.length ? TEXT_COLORS[textStyle] : TEXT_COLORS[0]);
		g.drawString(text, left(x, f.stringWidth(text), anchor), top(y, f.getHeight(), anchor), TOP | LEFT);
	}

	public final void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
		drawString(text.substring(offset, offset + length), x, y, anchor);
	}
}
