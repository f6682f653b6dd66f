/*
 * Builds and runs one menu screen, picked by menuType, as a list of rows. Each row pairs an id
 * with a text id. The constructor walks one fixed table of addEntry calls that covers every menu.
 * It keeps only rows whose menuId equals menuType and takes the title and parent from the row
 * whose id equals menuType. Rows whose id is also a menuId in the table are negated, so
 * getSelectedType gives a negative id for them. stretchTo sets the visible height. paint draws the
 * visible rows with the selected one framed. handleInput moves the selection, keeps it scrolled
 * into view, and on left or right changes the setting behind the row; those settings sit in static
 * fields shared with other code.
 */
package unnamed;

import java.util.Vector;

public final class OptionMenu extends Base {

    /**
     * Holds rows only while the constructor runs, then is nulled.
     */
    private Vector entries;
    /**
     * Each row is {id, text id}. The id is negated when it names a menu, and a text id of -1 means
     * no text.
     */
    private int[][] items;
    private int selected;
    /**
     * Pixel offset of the menu's first visible pixel within the full list.
     */
    private int scroll;
    private int rowHeight;
    public int menuType;

    /**
     * Static and set only by a type 120 build whose rows do not fit the screen; paint reads it for
     * types 120 and 50.
     */
    public static boolean centered = false;
    /**
     * label, extraWidth and hasExtra are side results of the last buildLabel call.
     */
    private String label;
    private int extraWidth;
    private boolean hasExtra;
    public byte titleTextId;
    public byte parentMenu;

    /**
     * The distinct menuIds in table order, rebuilt on each construction and used to negate row
     * ids.
     */
    private static byte[] menuIds;
    private static int menuIdCount;
    public static int lookIcon;
    /**
     * Two 4-bit colour indices: the upper nibble is changed by row 58 and the lower by row 59.
     */
    public static int nibbles;
    public static String name;
    public static int wallpaperIndex;
    public static int colorA;
    public static int colorB;
    public static int spriteIndex;
    public static int itemListIndex;
    /**
     * Gap between the rows and the centred arrows of a type 120 menu.
     */
    public static int margin = -1;
    /**
     * Counts paintItem calls for the blinking row; each instance keeps its own count.
     */
    public int blinkCount;
    public static int blinkPeriod = 20;
    public boolean blinkOn = false;

    public OptionMenu(int menuType) {
        this.menuType = menuType;
        rowHeight = Graphics.fontHeight(0);
        // Types with pictures or previews get taller rows; the rest use the height of font 0.
        if (menuType == 52) rowHeight = 50;
        if (menuType == 53) rowHeight = Graphics.imageHeight(1122) + 11;
        if (menuType == 73) rowHeight = Graphics.imageHeight(1122) + 11;
        if (menuType == 75) rowHeight = Graphics.imageHeight(1142) + 10;
        if (menuType == 95) rowHeight = 144;
        titleTextId = -1;
        parentMenu = -1;
        int level = GameScreen.coins >= 2 ? 1 : 0;
        int completed = GameScreen.coins >= 3 ? 1 : 0;
        // Only menus 120 and 50 look for a saved game; both pick between rows 50 and 30 or show
        // row 30 depending on it.
        int noSavedGame = menuType == 120 || menuType == 50 ? (GameScreen.hasSavedGame() ? 0 : 1) : 0;
        stretch = true;
        menuIds = null;
        entries = new Vector();
        // In demo or upsell mode, menu 120 gets extra rows before the usual ones.
        if (DemoManager.upsellEnabled || DemoManager.demoEnabled) {
            if (DemoManager.demoEnabled) {
                addEntry(100, 433, 120);
                addEntry(102, 434, 120);
            } else {
                if (noSavedGame != 0) addEntry(50, 26, 120);
                else addEntry(30, 25, 120);
            }
            if (DemoManager.upsellEnabled) addEntry(101, 435, 120);
            addEntry(17, 17, 120);
            addEntry(32, 27, 120);
            addEntry(31, 29, 120);
            addEntry(6, 6, 120);
        } else {
            if (noSavedGame != 0) addEntry(50, 26, 120);
            else addEntry(30, 25, 120);
            addEntry(17, 17, 120);
            addEntry(32, 27, 120);
            addEntry(31, 29, 120);
            addEntry(6, 6, 120);
        }
        addEntry(33, 31, 17);
        addEntry(34, 32, 17);
        if (GameScreen.screen != 0) addEntry(50, 46, 17);
        addEntry(35, 43, 17);
        addEntry(36, 34, 121);
        addEntry(122, 17, 121);
        addEntry(32, 27, 121);
        if (GameScreen.screen == -1) addEntry(79, 51, 121);
        else if (GameScreen.screen != 1 && GameScreen.coins > 0) addEntry(80, 52, 121);
        addEntry(7, 7, 121);
        addEntry(33, 31, 122);
        addEntry(34, 32, 122);
        addEntry(42, 39, 123);
        addEntry(43, 40, 123);
        addEntry(44, 41, 123);
        addEntry(45, 42, 123);
        if (MenuScreen.pendingCommand == 0) addEntry(51, 47, 50);
        addEntry(52, 48, 50);
        addEntry(53, 49, 50);
        if (MenuScreen.pendingCommand == 0) addEntry(30, 25, 50);
        addEntry(58, -1, 53);
        addEntry(59, -1, 53);
        addEntry(60, -1, 52);
        if (level != 0) addEntry(65, 50, 124);
        addEntry(66, 53, 124);
        if (completed != 0) addEntry(72, 57, 124);
        if (completed != 0) addEntry(73, 58, 124);
        if (completed != 0) addEntry(75, 59, 124);
        addEntry(78, -1, 75);
        addEntry(76, -1, 73);
        addEntry(77, -1, 73);
        int kind;
        // selectedKind() is read once and the value is reused. Kind 14 hides both rows, and a
        // negative kind (nothing there) hides only the second row.
        if ((kind = GameScreen.selectedKind()) != 14) {
            addEntry(95, 73, 126);
            if (kind >= 0) addEntry(96, 74, 126);
        }
        if (completed != 0) addEntry(97, 75, 126);
        addEntry(98, -1, 97);
        addEntry(99, -1, 95);
        addEntry(69, 60, 125);
        addEntry(70, 61, 125);
        addEntry(71, 62, 125);
        // One row per room theme, with ids and text ids rising together from 81 and 63.
        for (int i = 0; i < Tables.ITEM_COUNT; i++) {
            addEntry(81 + i, 63 + i, 72);
        }
        items = new int[entries.size()][];
        entries.copyInto(items);
        entries = null;
        width = 0;
        // Each row is measured before its id may be negated, since buildLabel matches the ids as
        // they were added.
        for (int i = 0; i < items.length; i++) {
            width = Math.max(width, measureWidth(i));
            // entries whose id is also a menu id are stored negated
            for (int j = 0; j < menuIdCount; j++) {
                if (menuIds[j] == items[i][0]) {
                    items[i][0] *= -1;
                    break;
                }
            }
        }
        // Menu 120 does not count the demo and upsell rows in its height. When the rest exceed the
        // screen below the reserved top, the height is cut to whole rows that fit after two arrow
        // gaps and 20 pixels. For example, available 250, arrowSpace 12 and rowHeight 20 give (250
        // - 24 - 20) / 20 * 20 = 200.
        if (menuType != 120) {
            contentHeight = rowHeight * items.length;
        } else {
            int i = items.length;
            if (DemoManager.demoEnabled) i--;
            if (DemoManager.upsellEnabled) i--;
            centered = false;
            int reserved = GameCanvas.padding + Graphics.imageHeight(1863);
            int arrowSpace = Graphics.imageHeight(1089) + 2;
            int available = 320 - reserved;
            margin = arrowSpace;
            contentHeight = i * rowHeight;
            if (available < contentHeight) {
                centered = true;
                contentHeight = (available - arrowSpace * 2 - 20) / rowHeight * rowHeight;
            }
        }
    }

    /**
     * Compares absolute values so negated menu ids match too; if more than one row matches, the
     * last one wins.
     */
    public final void selectById(int id) {
        for (int i = 0; i < items.length; i++) {
            if (Math.abs(items[i][0]) == id) {
                selected = i;
            }
        }
    }

    /**
     * The menu id list is reset whenever menuIds is null, and the constructor nulls it before each
     * build. A menuId is appended only when it differs from the previous one, so the calls must
     * stay grouped by menuId, or the 30-slot array can overflow.
     */
    private void addEntry(int id, int textId, int menuId) {
        if (menuIds == null) {
            menuIds = new byte[30];
            menuIdCount = 0;
        }
        if (menuIdCount == 0 || menuIds[menuIdCount - 1] != menuId) {
            menuIds[menuIdCount++] = (byte) menuId;
        }
        // The row that opens this menu, wherever it appears, provides its title text and its
        // parent menu.
        if (id == menuType) {
            titleTextId = (byte) textId;
            parentMenu = (byte) menuId;
        }
        // Rows of other menus still record their menuId above, so negation covers every menu in
        // the table.
        if (menuId != menuType) return;
        int[] element = new int[2];
        element[0] = id;
        element[1] = textId;
        entries.addElement(element);
    }

    /**
     * Text width plus, when the row shows a value, two arrow widths and the value's width. For
     * example, text 60, arrow 8 and extra 160 give 60 + 16 + 160 = 236. A row with no text needs
     * only the value's width.
     */
    private int measureWidth(int index) {
        String string = buildLabel(items[index]);
        int i = Graphics.stringWidth(0, string);
        if (extraWidth == 0) {
            return i;
        }
        if (string != null && string.length() <= 0) return extraWidth;
        return i + Graphics.imageWidth(1083) * 2 + extraWidth;
    }

    public final String getSelectedLabel() {
        return buildLabel(items[selected]);
    }

    /**
     * Returns the row's text. It also sets label, extraWidth and hasExtra for that row, which
     * measureWidth and paintItem read straight after.
     */
    private String buildLabel(int[] element) {
        label = null;
        extraWidth = 0;
        hasExtra = false;
        int id = element[0];
        if (id == 33) {
            label = GameCanvas.soundEnabled ? Strings.get(44) : Strings.get(45);
        }
        if (id == 34) {
            label = GameCanvas.hintsOn ? Strings.get(44) : Strings.get(45);
        }
        if (id >= 58 && id <= 59) {
            extraWidth = (Graphics.imageWidth(1122) + 4) * 16;
            hasExtra = true;
        }
        if (id == 60) {
            extraWidth = 160;
            hasExtra = true;
        }
        if (id == 98) {
            extraWidth = Graphics.imageWidth(1153) + 20;
            hasExtra = true;
        }
        if (id >= 76 && id <= 77) {
            extraWidth = (Graphics.imageWidth(1122) + 4) * Tables.ITEM_COUNT;
            hasExtra = true;
        }
        if (id == 78) {
            extraWidth = Graphics.imageWidth(1142) + 20;
            hasExtra = true;
        }
        if (id == 99) {
            extraWidth = 168;
            hasExtra = true;
        }
        if (label != null) {
            // For the on/off rows, room is kept for whichever string has more characters, so the
            // column does not shift when toggled.
            if (id == 33 || id == 34) {
                String onText = Strings.get(44);
                String offText = Strings.get(45);
                if (onText.length() > offText.length()) {
                    extraWidth = extraWidth + Graphics.stringWidth(0, onText);
                } else {
                    extraWidth = extraWidth + Graphics.stringWidth(0, offText);
                }
            } else {
                extraWidth = extraWidth + Graphics.stringWidth(0, this.label);
            }
            hasExtra = true;
        }
        int text = element[1];
        return text >= 0 ? Strings.get(text) : "";
    }

    /**
     * Clips to the menu area and draws each row that is at least partly visible. The up and down
     * arrows appear only when there is more content in that direction, except for the centred 120
     * and 50 layout, which always shows both at mid-screen.
     */
    public final void paint(Graphics gfx, int left, int top) {
        DrawUtil.resetClip(gfx);
        gfx.setFont(0);
        int y = top - this.scroll;
        gfx.clipRect(left, top, width, visibleHeight);
        for (int i = 0; i < items.length && y < top + visibleHeight; i++, y += rowHeight) {
            if (y > top - rowHeight) {
                paintItem(gfx, left, y, items[i], i == selected);
            }
        }
        if ((menuType == 120 || menuType == 50) && centered) {
            DrawUtil.resetClip(gfx);
            gfx.drawImage(1089, 120, top - 1 - margin, 40);
            gfx.drawImage(1090, 120, top + visibleHeight + 1 + margin, 24);
        }
        if (contentHeight > visibleHeight) {
            DrawUtil.resetClip(gfx);
            if (scroll > 0) gfx.drawImage(1089, left + width, top - 1, 40);
            if (contentHeight - scroll > visibleHeight) gfx.drawImage(1090, left + width, top + visibleHeight + 1, 24);
        }
    }

    private void paintItem(Graphics gfx, int left, int top, int[] element, boolean selectedMode) {
        // Vertical middle of the row, used to centre the value images and arrows.
        int y = top + (rowHeight - 1) / 2;
        String string = buildLabel(element);
        if (selectedMode) {
            DrawUtil.resetClip(gfx);
            if (string.length() > 0) {
                // The highlight frame reaches j pixels above and below the row and 16 pixels past
                // each side; rows with no text get no frame.
                int j = DrawUtil.getRowHeight(1) - 3;
                DrawUtil.drawFrame(gfx, left - 16, top - j, width + 32, rowHeight + j * 2, 1);
            }
            gfx.textStyle = 0;
        } else {
            gfx.textStyle = 1;
        }
        DrawUtil.resetClip(gfx);
        // Text id 435 blinks: blinkCount goes from 0 to 21 before flipping, so with blinkPeriod 20
        // it shows for 21 paints and hides for 21.
        if (element[1] == 435) {
            ++blinkCount;
            if (blinkCount > blinkPeriod) {
                blinkCount = 0;
                blinkOn = !blinkOn;
            }
            if (blinkOn) gfx.drawString(string, left, top, 20);
        } else {
            gfx.drawString(string, left, top, 20);
        }
        if (extraWidth > 0) {
            // The value sits right-aligned within the menu width, or centred when the row has no
            // text.
            int offset = left + width - extraWidth;
            if (string == null || string.length() == 0) offset = left + (width - extraWidth) / 2;
            if (selectedMode && hasExtra) {
                int halfArrow = Graphics.imageWidth(1083) / 2;
                gfx.drawImage(1087, offset - halfArrow, y, 10);
                gfx.drawImage(1088, offset + extraWidth + halfArrow, y, 6);
            }
            int value = element[0];
            if (label != null) gfx.drawString(label, offset, top, 20);
            else if (value >= 58 && value <= 59) {
                // two 4-bit color indices packed into one byte
                int color = 255 & nibbles;
                // Row 58 marks the upper nibble's swatch and row 59 the lower one's.
                paintColorRow(gfx, offset, top, value == 58 ? color >> 4 : color & 15);
            } else if (value == 60) {
                paintIconRow(gfx, offset, top, OptionMenu.lookIcon);
            } else if (value == 98) {
                gfx.drawImage(1152 + spriteIndex, offset + 10, y, 6);
            } else if (value >= 76 && value <= 77) {
                // Row 76 uses images from 1122 and row 77 the next ITEM_COUNT images, each marking
                // its own choice.
                paintSpriteRow(gfx, offset, top, value == 76 ? 0 : Tables.ITEM_COUNT, value == 76 ? colorA : colorB);
            } else if (value == 78) {
                gfx.drawImage(1142 + wallpaperIndex, offset + 10, y, 6);
            } else if (value == 99) paintItemPreview(gfx, offset, top);
        }
    }

    /**
     * Draws the chosen list entry as a 96-pixel square centred in the row, with a one-based
     * "n/total" counter above it and its name below. The background quads are drawn before the
     * sprite.
     */
    private void paintItemPreview(Graphics gfx, int x, int y) {
        Sprite sprite;
        if ((sprite = (Sprite) GameScreen.itemList.getAt(itemListIndex)) == null) return;
        int previewX = x + (width - 96) / 2;
        int previewY = y + (rowHeight - 96) / 2;
        gfx.setFont(1);
        gfx.textStyle = 3;
        gfx.drawString((itemListIndex + 1) + "/" + GameScreen.itemList.size(), previewX + 48, previewY - 4, 33);

        GameScreen.drawQuad(gfx, previewX, previewY, GameScreen.tileB, GameScreen.selectedValue());
        GameScreen.drawQuad(gfx, previewX, previewY, GameScreen.tileA, 0);
        sprite.draw(gfx, previewX + 48, previewY + 96 - 12);
        gfx.setFont(0);
        gfx.textStyle = 0;
        gfx.drawString(sprite.getName(), previewX + 48, previewY + 96 + 4, 17);
    }

    /**
     * One swatch per pair in colorTable: the odd entry fills it and the even entry outlines it.
     * The selected swatch gets two further outer outlines instead of the inner one.
     */
    private void paintColorRow(Graphics gfx, int x, int y, int selected) {
        int w = Graphics.imageWidth(1122) + 2;
        int h = Graphics.imageHeight(1122) + 2;
        int drawY = y + (rowHeight - h) / 2;
        int gap = w + 2;
        for (int i = 0; i < Tables.colorTable.length / 2; i++) {
            gfx.color = Tables.colorTable[i * 2 + 1];
            gfx.fillRect(x, drawY, w, h);
            gfx.color = Tables.colorTable[i * 2];
            if (i == selected) {
                gfx.drawRect(x, drawY, w, h);
                gfx.color = 7471206;
                gfx.drawRect(x - 1, drawY - 1, w + 2, h + 2);
                gfx.color = 16777215;
                gfx.drawRect(x - 2, drawY - 2, w + 4, h + 4);
            } else {
                gfx.drawRect(x + 1, drawY + 1, w - 2, h - 2);
                gfx.color = 7471206;
                gfx.drawRect(x, drawY, w, h);
            }
            x += gap;
        }
    }

    /**
     * Draws ITEM_COUNT images in a row from 1122 + base, each boxed, with extra outer boxes around
     * the selected one.
     */
    private void paintSpriteRow(Graphics gfx, int x, int y, int base, int selected) {
        int w = Graphics.imageWidth(1122);
        int h = Graphics.imageHeight(1122);
        int j = base + 1122;
        int drawY = y + (rowHeight - h) / 2;
        x += 2;
        for (int i = 0; i < Tables.ITEM_COUNT; i++) {
            gfx.drawImage(j, x, drawY, 20);
            gfx.color = 7471206;
            gfx.drawRect(x - 1, drawY - 1, w + 2, h + 2);
            if (i == selected) {
                gfx.drawRect(x - 3, drawY - 3, w + 6, h + 6);
                gfx.color = 16777215;
                gfx.drawRect(x - 2, drawY - 2, w + 4, h + 4);
            }
            x += w + 4;
            ++j;
        }
    }

    private void paintIconRow(Graphics gfx, int left, int top, int selected) {
        // Shows five icons starting two before the choice, with the start clamped to 0..5, so
        // indices 0..9 are reachable, matching lookIcon's wrap at 10. Choice 0 shows 0..4 and
        // choice 9 shows 5..9.
        int idx = DrawUtil.clamp(0, selected - 2, 5);
        int i = left + 16;
        for (int index = idx; index < idx + 5; index++) {
            Sprite.drawIcon(gfx, 601, i, top + 13, index, index == selected ? 0xFF & Sprite.highlight : 512, 0);
            if (index == selected) {
                // The arrow under the choice bobs by 2, 1, 0 pixels as frameCount cycles.
                gfx.drawImage(1089, i, top + visibleHeight + (2 - GameCanvas.frameCount % 3), 33);
            }
            i += 32;
        }
    }

    /**
     * Returns false when no direction is held. When the demo is over and no play limit applies, it
     * takes the key but changes nothing.
     */
    public final boolean handleInput() {
        if (!DrawUtil.readDirection()) return false;
        if (!DemoManager.usePlayLimit && DemoManager.demoOver) return true;
        // Up and down wrap between the first and last row.
        selected = (selected + items.length + DrawUtil.dirY) % items.length;
        // Keeps the selected row in view. With rowHeight 20, visibleHeight 100 and selection 7
        // (top 140), scroll becomes at least 60 and at most 140, then is capped at contentHeight -
        // visibleHeight.
        int top = selected * rowHeight;
        scroll = Math.min(scroll, top);
        scroll = Math.max(scroll, top - (visibleHeight - rowHeight));
        if (contentHeight > visibleHeight) scroll = Math.min(scroll, contentHeight - visibleHeight);
        // Only one of dirX and dirY is set per press, so moving up or down never changes a value
        // as well.
        if (DrawUtil.dirX != 0) {
            int length = Tables.colorTable.length / 2;
            int value = items[selected][0];
            // Toggled settings are saved at once. When sound is turned on, sound 0 plays in menu
            // 17 and sound 4 in the others.
            if (value == 33) {
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                GameCanvas.applySound();
                GameCanvas.saveState();
                if (GameCanvas.soundEnabled) {
                    GameCanvas.playSound(menuType == 17 ? 0 : 4);
                }
            }
            if (value == 34) {
                GameCanvas.hintsOn = !GameCanvas.hintsOn;
                GameCanvas.saveState();
            }
            if (value == 58 || value == 59) {
                int upper = nibbles >> 4;
                int lower = nibbles & 15;
                if (value == 58) {
                    upper = (upper + length + DrawUtil.dirX) % length;
                } else {
                    lower = (lower + length + DrawUtil.dirX) % length;
                }

                // 58 changes the upper 4 bits. Each nibble wraps within the palette count.
                nibbles = upper << 4 | lower;
                Graphics.applyPalette(255 & nibbles);
            }
            if (value == 60) {
                // Wraps over ten choices, matching paintIconRow's window.
                OptionMenu.lookIcon = (OptionMenu.lookIcon + DrawUtil.dirX + 10) % 10;
            }
            if (value == 98) {
                spriteIndex = (spriteIndex + DrawUtil.dirX + Tables.ITEM_COUNT) % Tables.ITEM_COUNT;
            }
            if (value == 76) {
                colorA = (colorA + DrawUtil.dirX + Tables.ITEM_COUNT) % Tables.ITEM_COUNT;
            }
            if (value == 77) {
                colorB = (colorB + DrawUtil.dirX + Tables.ITEM_COUNT) % Tables.ITEM_COUNT;
            }
            if (value == 78) {
                wallpaperIndex = (wallpaperIndex + DrawUtil.dirX + Tables.ITEM_COUNT) % Tables.ITEM_COUNT;
            }
            if (value == 99) {
                // An empty item list would divide by zero here.
                itemListIndex = (itemListIndex + DrawUtil.dirX + GameScreen.itemList.size()) % GameScreen.itemList.size();
            }
        }
        return true;
    }

    /**
     * Types 39 and 50 have no title, 121 and 123 use fixed strings, and the rest use the text of
     * the row that opens them, or null if none.
     */
    public final String getTitle() {
        if (menuType == 39) return null;
        if (menuType == 50) return null;
        if (menuType == 121) return Strings.get(76);
        if (menuType == 123) return Strings.get(77);
        return titleTextId >= 0 ? Strings.get(titleTextId) : null;
    }

    public final int getSelectedType() {
        return items[selected][0];
    }

    /**
     * Rounds down to whole rows and never exceeds the content, e.g. 105 pixels with rows of 20
     * gives 100.
     */
    public final void stretchTo(int height) {
        visibleHeight = Math.min(contentHeight, height / rowHeight * rowHeight);
        this.height = visibleHeight;
    }
}
