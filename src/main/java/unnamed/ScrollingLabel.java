/*
 * Wraps a text into lines once when built, then draws only the lines that fall in a clipped window
 * and moves that window one line at a time on up or down keys. The layout calls stretchTo to set
 * visibleHeight, and paint and handleInput both depend on it. Up and down arrows appear only while
 * the wrapped text is taller than the window. tick reads keys only when GameCanvas.tickDue is set,
 * so scrolling moves at most one step per due tick.
 */
package unnamed;

/**
 * Component to render multi-line text. This particular component can scroll the text.
 * Supports: scrolling, word wrap, alignment.
 */

public final class ScrollingLabel extends Base {

	private String[] lines;
	private String text;
	/**
	 * Pixel offset of the window into the wrapped text. handleInput keeps it between 0 and
	 * contentHeight minus visibleHeight.
	 */
	private int scroll;
	/** Font to use. */
	private int fontType;
	public int lineHeight;
	private byte align;

	public ScrollingLabel(String text, int lineWidth, int fontType, byte align) {
		this.fontType = fontType;
		this.text = text;
		this.align = align;

		this.lineHeight = Graphics.fontHeight(fontType);

		this.lines = DrawUtil.wrapText(text, fontType, lineWidth);
		// Full height of the wrapped text: for example, 5 lines at 12 pixels give 60.
		contentHeight = this.lines.length * this.lineHeight;
		width = DrawUtil.maxWidth;
		stretch = true;
	}

	public final void paint(Graphics g, int x, int top) {
		g.setFont(this.fontType);
		// Shifting the start up by scroll makes the first visible line land at the window's top.
		int y = (top - this.scroll) + Graphics.getLineGap(1);
		// area to visualise
		final int bottom = top + visibleHeight;
		g.setClip(x, top, width, visibleHeight);
		g.textStyle = this.fontType == 1 ? 3 : 1;
		for (int i = 0; i < this.lines.length && y < bottom; i++, y += this.lineHeight) {
			// A line that starts up to one lineHeight above the top is still drawn, so a partly
			// scrolled line shows its lower part inside the clip.
			if (y >= top - this.lineHeight) {
				if (this.align == 1) {
					g.drawString(lines[i], x + width / 2, y, 17);
				} else {
					g.drawString(lines[i], x, y, 20);
				}
			}
		}
		// Up-Down arrows. Only if the text does not fit.
		if (contentHeight > visibleHeight) {
			// The arrows sit outside the label's own area, so the text clip must be cleared before
			// drawing them.
			DrawUtil.resetClip(g);
			if (this.scroll > 0) {
				g.drawImage(1089, x + width, top - 1, 40);
			}
			if (contentHeight - this.scroll > visibleHeight) {
				g.drawImage(1090, x + width, top + visibleHeight + 1, 24);
			}
		}
	}

	public final boolean handleInput() {
		// debug toggle
		if (MenuScreen.menuMode == 1 && GameCanvas.matchKey28(175673635)) {
			GameCanvas.cheatsEnabled = !GameCanvas.cheatsEnabled;
			GameCanvas.showMessage("cheats is " + GameCanvas.toggleText(GameCanvas.cheatsEnabled));
		}
		// debug: show character sets
		if (MenuScreen.lastAlert != null && MenuScreen.lastAlert == this && GameCanvas.matchKey28(178354490)) {
			text = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u2122\u00a9\u00ae0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz\u00c0\u00e0\u00c1\u00e1\u00c2\u00e2\u00c3\u00e3\u00c4\u00e4\u00c5\u00e5\u00c6\u00e6\u00c7\u00e7\u00c8\u00e8\u00c9\u00e9\u00ca\u00ea\u00cb\u00eb\u00cc\u00ec\u00cd\u00ed\u00ce\u00ee\u00cf\u00ef\u00d1\u00f1\u00d2\u00f2\u00d3\u00f3\u00d4\u00f4\u00d5\u00f5\u00d6\u00f6\u00d8\u00f8\u00d9\u00f9\u00da\u00fa\u00db\u00fb\u00dc\u00fc\u00dd\u00fd\u0178\u00ff\u00df|\u0114\u0115\u016e\u016f\u010c\u010d\u010e\u010f\u0147\u0148\u0158\u0159\u0160\u0161\u0164\u0165\u017d\u017e\u00a1\u00bf\u20ac\u00aa\u00b0\u00ba";
			lines = DrawUtil.wrapText(text, fontType, width);
			contentHeight = lines.length * lineHeight;
		}
		// Like the case above, but this one also switches to font 0 and takes that font's line
		// height before rewrapping.
		if (MenuScreen.lastAlert != null && MenuScreen.lastAlert == this && GameCanvas.matchKey28(178493210)) {
			text = "!\"$&',-./:;?_`0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz\u00c0\u00e0\u00c1\u00e1\u00c2\u00e2\u00c3\u00e3\u00c4\u00e4\u00c5\u00e5\u00c6\u00e6\u00c7\u00e7\u00c8\u00e8\u00c9\u00e9\u00ca\u00ea\u00cb\u00eb\u00cc\u00ec\u00cd\u00ed\u00ce\u00ee\u00cf\u00ef\u00d1\u00f1\u00d2\u00f2\u00d3\u00f3\u00d4\u00f4\u00d5\u00f5\u00d6\u00f6\u00d8\u00f8\u00d9\u00f9\u00da\u00fa\u00db\u00fb\u00dc\u00fc\u00dd\u00fd\u0178\u00ff\u00df|\u0114\u0115\u016e\u016f\u010c\u010d\u010e\u010f\u0147\u0148\u0158\u0159\u0160\u0161\u0164\u0165\u017d\u017e\u00a1\u00bf\u20ac\u00aa\u00b0\u00ba";
			fontType = 0;
			lineHeight = Graphics.fontHeight(fontType);
			lines = DrawUtil.wrapText(text, fontType, width);
			contentHeight = lines.length * lineHeight;
		}

		// With no overflow there is nothing to scroll, so the key is reported as not used.
		if (lines == null || contentHeight <= visibleHeight) {
			return false;
		}
		int delta = 0;
		if (GameCanvas.keyMask == 4) {
			delta = -lineHeight;
		}
		if (GameCanvas.keyMask == 8) {
			delta = lineHeight;
		}
		if (delta != 0) {
			// With contentHeight 60 and visibleHeight 36, scroll stops at 24, so pressing down
			// again at 24 leaves it unchanged.
			scroll = DrawUtil.clamp(0, scroll + delta, contentHeight - visibleHeight);
			return true;
		}
		return false;
	}

	/**
	 * Re-splits the text when it does not fit the visible area.
	 */
	public final void commitLayout() {
		if (visibleHeight < contentHeight) {
			// This wrap uses the width the layout set, which may differ from the lineWidth given
			// to the constructor.
			lines = DrawUtil.wrapText(text, fontType, width);
			contentHeight = lines.length * lineHeight;
		}
	}

	public final void stretchTo(int available) {
		// align in whole lines
		visibleHeight = Math.min(contentHeight, (available / lineHeight) * lineHeight);
		height = visibleHeight;
	}

	public final void tick() {
		if (GameCanvas.tickDue) {
			handleInput();
		}
	}

}
