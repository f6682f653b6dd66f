/*
 * ShopItem is a panel item whose size and painting depend on its kind. Kind 2 shows a gauge image
 * with an icon and a name. Kind 6 shows a five-row stat table, and kind 7 shows one sprite's
 * picture and label. Kind 8 is a tally: tick and collect turn Sprite.balance (10 per point) and
 * Sprite.shownCount (1 per point) into score and GameScreen.kills. The constructors set width and
 * prefHeight for panel layout, and paint reads the same shared game state each frame.
 */
package unnamed;

public final class ShopItem extends Base {
    private byte kind;
    private Sprite owner;
    private int ticks;
    private int score;
    private int rowHeight;
    private int gaugeWidth;
    private int gaugeHeight;

    /** Open the shop item panel. */
    public static void open(byte kind) {
        // A panel of this kind that is already on display is reused by setting its state to 1, and
        // no new item is built.
        Panel panel = (Panel) GameCanvas.display.find(kind);
        int top = GameCanvas.padding + MenuPanel.softKeyHeight();
        if (panel != null) {
            panel.state = 1;
            return;
        }
        String title = null;
        switch (kind) {
            case 2:
                title = Strings.get(368);
                break;
            case 6:
                // The kind 6 panel gets no title and sits 20 pixels lower.
                top += 20;
                break;
        }
        panel = new Panel(kind, title);
        panel.addItem(new ShopItem(kind));
        // Layout must run before setBounds because setBounds reads the panel.height that layout
        // computes.
        panel.layoutItems(GameCanvas.panelHeight);
        panel.setBounds(0, top, 240, panel.height);
        panel.show();
    }

    /** Create a shop item for a sprite. */
    public ShopItem(Sprite owner) {
        super();
        this.owner = owner;
        this.kind = 7;
        int w = 50;
        int h = 50;
        // Keys below 70 keep the 50x50 default box, and paint draws an icon from 601 for them.
        // Larger keys are sized from the image lookupCode gives, widened to fit the label.
        if (owner.key >= 70) {
            int level = GameScreen.lookupCode(owner.key, 0);
            w = Math.max(Graphics.imageWidth(level),
                    Graphics.stringWidth(0, owner.getLabel()));
            h = Graphics.imageHeight(level);
        }
        this.width = w;
        // The height adds one text line for the label under the picture, plus 12 pixels.
        this.prefHeight = h + GameCanvas.lineHeight + 12;
    }

    /** Create a shop item by kind. */
    public ShopItem(byte kind) {
        super();
        this.kind = kind;
        switch (kind) {
            case 2: {
                // The width is at least ten "W" characters; for example, an 8-pixel W gives 80.
                int charW = Graphics.stringWidth(0, "W") * 10;
                this.gaugeWidth = Graphics.imageWidth(1121);
                this.gaugeHeight = Graphics.imageHeight(1121);
                // The gauge height is held at 50 or more because paint puts the icon 40 pixels
                // above the gauge bottom (gaugeHeight - 25 - 15).
                this.gaugeHeight = Math.max(this.gaugeHeight, 50);
                this.width = Math.max(this.gaugeWidth + 20, charW);
                this.prefHeight = this.gaugeHeight + Graphics.fontHeight(0);
                break;
            }
            case 6:
                this.width = 160;
                this.rowHeight = Math.max(GameCanvas.fontHeight,
                        Graphics.imageHeight(1103));
                // There are five rows, one for each drawRow call in paint.
                this.prefHeight = this.rowHeight * 5;
                break;
            case 8:
                this.width = Graphics.stringWidth(0, Strings.get(120));
                for (int i = 0; i < 5; i++) {
                    this.width = Math.max(this.width,
                            Graphics.stringWidth(0, Strings.get(114 + i)));
                }
                // Paint uses two header lines, one line each for balance and shownCount, 3+3
                // pixels around the double line, and one line for the score: five lines plus 6
                // pixels. The rank message below adds a sixth line.
                this.prefHeight += GameCanvas.lineHeight * 5 + 6;
                if (GameScreen.coins > GameScreen.maxStage && GameScreen.coins >= 2) {
                    this.prefHeight += GameCanvas.lineHeight;
                }
                this.ticks = 0;
                this.score = 0;
                break;
        }
    }

    /** Tick: spend coins/tokens to increase score over time. */
    public final void tick() {
        if (kind == 8) {
            ticks++;
            // Every second tick adds one point: 10 balance first, then one shownCount. With
            // balance 25 and shownCount 1, ticks 2 and 4 take 20 (balance 5), tick 6 takes the
            // shownCount, and later ticks add nothing.
            if (ticks % 2 == 0) {
                if (Sprite.balance >= 10) {
                    Sprite.balance -= 10;
                    score++;
                    GameScreen.kills++;
                } else if (Sprite.shownCount > 0) {
                    Sprite.shownCount--;
                    score++;
                    GameScreen.kills++;
                }
            }
        }
    }

    /** Collect coins/tokens for bonus score. */
    public final boolean collect() {
        // This returns false when the item is not kind 8 or nothing is left to count.
        if (kind != 8 || (Sprite.shownCount <= 0 && Sprite.balance < 10)) {
            // The box closes: a new rank it announced is not announced again.
            if (kind == 8) GameScreen.maxStage = GameScreen.coins;
            return false;
        }
        // Everything left is counted at once. For example, shownCount 3 and balance 47 give 3 + 4
        // = 7 points and leave balance 7.
        int gained = Sprite.shownCount + Sprite.balance / 10;
        this.score += gained;
        GameScreen.kills += gained;
        Sprite.shownCount = 0;
        Sprite.balance %= 10;
        return true;
    }

    /** Paint shop item content. */
    public final void paint(Graphics g, int baseX, int baseY) {
        int cx = baseX + width / 2;
        switch (kind) {
            case 2: {
                int y = baseY + gaugeHeight - 25;
                if (gaugeWidth > 5) {
                    g.drawImage(1121, cx, baseY, 17);
                }
                y -= 15;
                // The icon gets flicker value 8 on one frame in every 30.
                int flicker = (GameCanvas.frameCount % 30 == 0) ? 8 : 0;
                Sprite.drawIcon(g, 601, cx, y, OptionMenu.lookIcon,
                        OptionMenu.nibbles & 0xFF, flicker);
                y = baseY + gaugeHeight;
                g.setFont(0);
                g.textStyle = 0;
                g.drawString(OptionMenu.name, cx, y, 17);
                break;
            }
            case 6: {
                g.textStyle = 3;
                g.setFont(1);
                // Only the low 23 bits of unlockBits are kept before their set bits are counted.
                int treasureBits = GameScreen.unlockBits & 0x7FFFFF;
                int bits = DrawUtil.bitCount(treasureBits);
                drawRow(g, baseX, baseY, 1103, 369,
                        "" + GameScreen.pageList.size());
                baseY += rowHeight;
                drawRow(g, baseX, baseY, 1102, 370, "" + bits);
                baseY += rowHeight;
                // The coins row shows at most 5.
                drawRow(g, baseX, baseY, 1100, 371,
                        "" + Math.min(GameScreen.coins, 5));
                baseY += rowHeight;
                drawRow(g, baseX, baseY, 1105, 372, "" + GameScreen.kills);
                baseY += rowHeight;
                drawRow(g, baseX, baseY, 1104, 373, "" + Sprite.coins);
                break;
            }
            case 7: {
                int y = baseY + this.height - GameCanvas.lineHeight - 6;
                if (owner.key >= 70) {
                    owner.paint(g, cx, y);
                } else {
                    // For keys below 70, icon frame 10 + key - 31 is drawn 35 pixels above the
                    // label.
                    Sprite.drawIcon(g, 601, cx, y - 35,
                            10 + owner.key - 31, 0, 0);
                }
                g.setFont(0);
                g.textStyle = 0;
                g.drawString(owner.getLabel(), cx, y, 17);
                break;
            }
            case 8: {
                g.setFont(0);
                g.textStyle = 0;
                if (GameScreen.coins > GameScreen.maxStage && GameScreen.coins >= 2) {
                    // This text id is 113 + coins. With coins 2 to 5 that is 115 to 118, which lie
                    // among the strings the constructor measured for width.
                    g.drawString(Strings.get(113 + GameScreen.coins), cx, baseY, 17);
                    baseY += GameCanvas.lineHeight;
                    g.drawString(Strings.get(120), cx, baseY, 17);
                } else {
                    g.drawString(Strings.get(121), cx, baseY, 17);
                }
                baseY += GameCanvas.lineHeight * 2;
                // The block width fits the icon plus " - 000", so values up to three digits fit;
                // left centres that block on cx.
                int labelW = Graphics.imageWidth(1105)
                        + Graphics.stringWidth(0, " - 000");
                int left = cx - labelW / 2;
                drawStat(g, left, baseY, 1104, Sprite.balance);
                baseY += GameCanvas.lineHeight;
                drawStat(g, left, baseY, 1105, Sprite.shownCount);
                baseY += GameCanvas.lineHeight + 3;
                // The double line reaches 10 pixels past the block on each side.
                GameScreen.drawDoubleLine(g, left - 10, baseY, labelW + 20);
                baseY += 3;
                drawStat(g, left, baseY, 1105, this.score);
                break;
            }
        }
    }

    /** Draw a label/value row for shop stats. */
    private void drawRow(Graphics g, int baseX, int baseY, int icon, int textId, String value) {
        // The row is centred vertically in rowHeight. The label starts 20 pixels right of the
        // icon, and the value is drawn at the item's right edge with anchor 10.
        baseY += rowHeight / 2;
        g.drawImage(icon, baseX, baseY, 6);
        baseY += Graphics.getLineGap(1);
        g.drawString(Strings.get(textId), baseX + 20, baseY, 6);
        g.drawString(value, baseX + width, baseY, 10);
    }

    /** Draw a stat line with icon and value. */
    private static void drawStat(Graphics g, int baseX, int baseY, int icon, int value) {
        baseY += GameCanvas.lineHeight / 2;
        int iconW = Graphics.imageWidth(icon);
        String text = " - " + value;
        g.setFont(0);
        g.textStyle = 3;
        g.drawImage(icon, baseX, baseY, 6);
        g.drawString(text, baseX + iconW, baseY, 6);
    }
}
