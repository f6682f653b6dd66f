package unnamed;

/**
 * Base class for dialog panels -- message boxes, menu wrappers, input forms.
 *
 * Panels hold a list of Base items, handle key input, and update their own appearance.
 */
public class Panel extends Widget {

    /** Padding around panel content. */
    private int padding;

    /** Optional title string displayed above the item list. */
    private String title;

    /** Pixel height reserved for the title area. */
    private int titleHeight;

    /** Whether directional navigation indicators are drawn beside the title. */
    public boolean showArrows;

    /** Whether the panel frame background is skipped. */
    public boolean hidden;

    /** Head of the linked list of Base items in this panel. */
    public Base firstItem;

    /** Whether the help-mode overlay is shown. */
    public static boolean helpShown = false;

    /** Blink frame counter. */
    public int blinkCounter;

    /** Blink state. */
    public boolean blinkOn = false;

    public Panel(byte key, String title) {
        super(key);
        setTitle(title);
        padding = DrawUtil.getRowHeight(0);
    }

    /** Sets the panel title string. */
    public final void setTitle(String title) {
        this.title = title;
        // Title height is a quarter of the font height; a null title reserves none.
        titleHeight = title != null ? Graphics.fontHeight(0) / 4 : 0; // 25% of font height
    }

    /** Appends an item to the panel list. */
    public final void addItem(Base item) {
        // Items form a singly linked list, and adding walks to its tail, so building costs
        // quadratic time.
        if (firstItem == null) {
            firstItem = item;
            return;
        }
        Base tail = firstItem;
        while (tail.next != null) {
            tail = tail.next;
        }
        tail.next = item;
    }

    /** Measures items and compresses stretchable items to fit the available height. */
    public final void layoutItems(int availableHeight) {
        // Space left for stretch items after the title, both paddings and the fixed-height items.
        int avail = availableHeight - (titleHeight + padding * 2);
        Base stretch = null;
        width = (title != null ? Graphics.stringWidth(0, title) : 0) + padding * 2;
        for (Base it = firstItem; it != null; it = it.next) {
            // Only the last stretch item gets the remaining space; earlier ones keep whatever
            // height they had.
            if (it.stretch) {
                stretch = it;
            } else {
                it.height = it.prefHeight;
                avail -= it.height;
            }

            // Find widest item
            width = Math.max(width, it.width);
        }

        // Stretch items fill remaining vertical space
        if (stretch != null) {
            stretch.stretchTo(avail);
        }

        // Total panel height = title + stacked items
        height = titleHeight + padding * 2;
        for (Base it = firstItem; it != null; it = it.next) {
            height += it.height;
            it.width = width; // make all items same width
        }
        if (stretch != null) {
            stretch.commitLayout();
        }
        width += padding * 2; // add side padding
    }

    /** Draws the panel frame, title text, item rows, and help-mode overlay. */
    public void paint(Graphics g) {
        // Frame grows from the middle: with height 100 and offset 40, it starts 30 pixels below
        // posY.
        int y = posY + (height - offset) / 2;
        DrawUtil.resetClip(g);
        int x = posX + padding;
        int curY = posY + padding + titleHeight;
        if (helpShown) {
            g.drawString(Strings.get(430), 120, curY, 3);
            if (++blinkCounter > OptionMenu.blinkPeriod) {
                blinkCounter = 0;
                blinkOn = !blinkOn;
            }
            if (blinkOn) {
                g.drawString(Strings.get(432), 120, curY + Graphics.fontHeight(0), 3);
            }
            return;
        }

        // Draw background frame
        if (!hidden) {
            DrawUtil.drawFrame(g, posX, y, width, offset, 0);
        }
        // Contents are drawn only once the frame is within 3 pixels of full height.
        if (height - offset > 3) {
            return;
        }

        // Recalc padding for current font
        padding = DrawUtil.getRowHeight(0);

        // Draw each item
        for (Base it = firstItem; it != null; it = it.next) {
            it.paint(g, x, curY);
            curY += it.height;
        }

        // Draw title centered at top
        if (title != null) {
            int cx = posX + width / 2;
            DrawUtil.resetClip(g);
            g.setFont(0);
            g.textStyle = 0;
            g.drawString(title, cx, posY, 3);

            // Animated arrow indicators on sides of title
            if (showArrows) {
                int off = Graphics.stringWidth(0, title) / 2 + 3 + GameCanvas.frameCount % 3;
                g.drawImage(1083, cx - off, posY + 1, 10); // left arrow
                g.drawImage(1084, cx + off, posY + 1, 6); // right arrow
            }
        }
    }

    /** Converts key masks 1 and 2 into arrow selection, then lets each item consume the input. */
    public final boolean handlePress() {
        if (showArrows) {
            int key = -1;
            // With arrows shown, key masks 1 and 2 select items 111 and 110 and count as consumed.
            if (GameCanvas.keyMask == 1) {
                key = 111;
            }
            if (GameCanvas.keyMask == 2) {
                key = 110;
            }
            if (key >= 0) {
                GameCanvas.tryCommand(key);
                return true;
            }
        }
        for (Base it = firstItem; it != null; it = it.next) {
            if (it.handleInput()) {
                return true;
            }
        }
        return false;
    }

    /** Centers this panel inside the provided bounds. */
    public final void setBounds(int x, int y, int w, int h) {
        // Centers the panel: width 200 in w 240 at x 0 gives posX 20; a larger panel gets a
        // negative offset.
        posX = x + (w - width) / 2;
        posY = y + (h - height) / 2;
    }
}
