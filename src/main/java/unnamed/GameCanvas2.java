/*
 * Shows a full-screen, scrollable list of entries from AppLoader.loadItems, lets the keys move a
 * wrapping selection, and on confirm stores the chosen entry in Framework.launchArg, sets
 * Framework.singleLocale and calls Framework.launch. Once singleLocale is true, painting goes to
 * screen.render plus Framework.forwardEvent, and key presses and releases go to Framework.engine.
 * The selection lives in the static Framework.selectedLocale, so other code shares it. Show and
 * hide call lifecycle methods on the framework field chosen by bits of Framework.lifecycleFlags,
 * so that field must be set before the canvas is shown if any of those bits are on.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import vallevel.Framework;

public final class GameCanvas2 extends Canvas {
    private int width;
    private int height;
	public String[] items = null;
	public int itemCount = 0;
	/**
	 * Recomputed from the selection on every paint and never kept between paints.
	 */
	public int scrollOffset = 0;
	public int visibleRows = 0;
	/**
	 * Zero marks the layout as not yet computed.
	 */
	public int lineHeight = 0;
	public int listTop = 0;
	/**
	 * Width of the highlight bar: the widest packed name plus 4, capped at the screen width.
	 */
	public int maxTextWidth = 0;
	public int listHeight = 0;
	/**
	 * Static, so it is loaded once and shared by all instances.
	 */
	public static Image okIcon;
	public Framework framework;
	private unnamed.Graphics screen = new unnamed.Graphics();

    public GameCanvas2() {
        setFullScreenMode(true);
        this.width = getWidth();
        this.height = getHeight();
    }

    /**
     * Any error from the repaint is swallowed.
     */
    public final void refresh() {
       try {
		   repaint();
           serviceRepaints();
	   
       } catch (Throwable e) {
       }
    }

    public final synchronized void paint(Graphics graphicsContext) {
        try {
            if (!Framework.singleLocale) {
                graphicsContext.setColor(0x000000);
                graphicsContext.fillRect(0, 0, width, height);
                graphicsContext.setColor(0xFFFFFF);
                graphicsContext.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // The list layout is computed on the first paint and again after a size change
                if (items == null || lineHeight == 0) {
                    items = AppLoader.loadItems();
                    itemCount = items.length;
                    lineHeight = graphicsContext.getFont().getHeight();
                    // Each row takes lineHeight + 4 pixels and 12 pixels are kept for the arrows.
                    // With a height of 160 and a lineHeight of 14, (160 - 12) / 18 gives 8 rows,
                    // limited to itemCount if that is smaller.
                    visibleRows = Math.min(itemCount, (height - 12) / (lineHeight + 4));
                    // Centres the list vertically. With 5 rows of 18 pixels, (160 - 90) >> 1 gives
                    // 35.
                    listTop = (height - visibleRows * (lineHeight + 4)) >> 1;
                    for (int idx = 0; idx < itemCount; ++idx) {
                        // This only ever grows maxTextWidth, so it depends on sizeChanged having
                        // reset it to 0.
                        maxTextWidth = Math.max(maxTextWidth, graphicsContext.getFont().stringWidth(AppLoader.packName(items[idx])));
                    }
                    maxTextWidth += 4;
                    maxTextWidth = Math.min(maxTextWidth, width);
                    listHeight = visibleRows * (lineHeight + 4);
                }
                // The selected row (Framework.selectedLocale) stays the last visible row once it
                // passes the window. With 5 visible rows and selection 7 the offset is 3, so rows 3 to 7
                // are shown.
                scrollOffset = Math.max(0, Framework.selectedLocale - visibleRows + 1);
                // Scroll arrows above and below the list when not all rows fit
                if (visibleRows < itemCount) {
                    // Small triangles 6 pixels wide, pointing away from the list, 2 to 6 pixels
                    // above and below it.
                    graphicsContext.fillTriangle(width >> 1, listTop - 6, (width - 6) >> 1, listTop - 2, (width + 6) >> 1, listTop - 2);
                    graphicsContext.fillTriangle(width >> 1, listTop + listHeight + 6, (width - 6) >> 1, listTop + listHeight + 2, (width + 6) >> 1, listTop + listHeight + 2);
                }
                int rowStart = scrollOffset;
                int rowEnd = scrollOffset + visibleRows;
                // Text starts 2 pixels down because the highlight starts at rowY - 2, which splits
                // the 4-pixel padding above and below.
                int rowY = listTop + 2;
                for (int rowIdx = rowStart; rowIdx < rowEnd && rowIdx < itemCount; ++rowIdx) {
                    if (rowIdx == Framework.selectedLocale) {
                        graphicsContext.setColor(0xFF0000);
                        graphicsContext.fillRect((width - maxTextWidth) / 2, rowY - 2, maxTextWidth, lineHeight + 4);
                        graphicsContext.setColor(0xFFFFFF);
                    }
                    graphicsContext.drawString(AppLoader.packName(items[rowIdx]), width >> 1, rowY, Graphics.TOP | Graphics.HCENTER);
                    rowY += lineHeight + 4;
                }
                // The icon sits at the bottom-left corner, 10 pixels up from the bottom edge.
                drawOkIcon(2, height - 10, graphicsContext);
            } else {
                screen.render(graphicsContext);
                Framework.forwardEvent(screen);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void drawOkIcon(int x, int y, Graphics g) {
        // Resets the clip to the whole screen before the icon is drawn.
        g.setClip(0, 0, width, height);
        if (okIcon == null) {
            try {
                okIcon = Image.createImage("/ok.png");
            } catch (Exception ex) {
				ex.printStackTrace();
			}
        }
        g.drawImage(okIcon, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final synchronized void keyPressed(int keyCode) {
        if (!Framework.singleLocale) {
            // Up keys, including the digit '2' (code 50). Moving up from row 0 wraps to the last
            // row.
            if ((keyCode == -1) || (keyCode == 50) || (keyCode == 1) || (keyCode == -50)) {
                Framework.selectedLocale--;
                if (Framework.selectedLocale < 0) {
                    Framework.selectedLocale = itemCount - 1;
                }
            } else if ((keyCode == -2) || (keyCode == 56) || (keyCode == 2) || (keyCode == -56)) {
                Framework.selectedLocale++;
                if (Framework.selectedLocale >= itemCount) {
                    Framework.selectedLocale = 0;
                }
            } else if ((keyCode == 53) || (keyCode == -5) || (keyCode == -21) || (keyCode == 21) || (keyCode == -53) || (keyCode == 5)) {
                // items is only filled by paint, so a confirm before the first paint has nothing
                // to index.
                Framework.launchArg = items[Framework.selectedLocale];
                Framework.singleLocale = true;
                Framework.launch();
            }
            // After a launch singleLocale is already true, so this repaint takes the delegated
            // branch of paint.
            repaint();
            serviceRepaints();
        } else {
            Framework.engine.pressKey(keyCode);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        if (!Framework.singleLocale) {
            // Releases are ignored while the list is shown.
            return;
        } else {
            Framework.engine.releaseKey(keyCode);
        }
    }

    public final synchronized void keyRepeated(int keyCode) {
    }

    public final void sizeChanged(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
        // Clearing these makes the next paint lay the list out again for the new size
        lineHeight = 0;
        maxTextWidth = 0;
    }

    public final void showNotify() {
        int w = getWidth();
        int h = getHeight();
        // Catches a size change that happened while the canvas was hidden.
        if ((width != w) || (height != h)) {
            sizeChanged(w, h);
        }
        // Bit flags select which lifecycle calls are made on show
        if ((Framework.lifecycleFlags & 1) != 0) {
            this.framework.resumeRequest();
        }
        if ((Framework.lifecycleFlags & 2) != 0) {
            try {
                // A MIDletStateChangeException from startApp is ignored.
                this.framework.startApp();
            } catch (MIDletStateChangeException ex) {
            }
        }
    }

    public final void hideNotify() {
        // Bits 8 and 4 of lifecycleFlags pick the calls made on hide, as bits 1 and 2 do on show.
        if ((Framework.lifecycleFlags & 8) != 0) {
            this.framework.suspend(false);
        }
        if ((Framework.lifecycleFlags & 4) != 0) {
            this.framework.notifyPaused();
        }
    }
}
