/*
 * Runs one game screen as a small state machine: state 0 or 4 plays the map, 1 plays the intro
 * that leads to another screen, and 2 or 3 show story banners between closing curtains; update and
 * paint both switch on the same value. enterScreen builds a screen's cell grid from the level
 * tables, or the editable home map for screen -1, then restores its sprites and stage bits from a
 * saved record or builds the scene fresh. The camera is kept in three stages: scrollX/Y is where
 * it should aim, viewTargetX/Y eases toward that, and paint derives camX/camY from the eased
 * point. Almost all state is static and is read and written by Sprite, ScriptRunner and the menus,
 * so call order matters: the probe fields must be set just before checkProbe, which clears its
 * options after each call. On the home map the cursor modes edit a list of Placement blocks that
 * are stamped into the cells, and saveLevel and saveGame persist each screen and the overall
 * progress in numbered records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class GameScreen extends Widget {
    /**
     * Height in pixels of each black curtain band, painted at the top and bottom when above zero;
     * 160 closes the 320-pixel screen fully.
     */
    private static int bannerY;
    /**
     * Height that bannerY moves toward: 0 opens the map, 80 leaves a middle band for story lines,
     * and 160 closes.
     */
    private static int bannerTarget;
    /**
     * Ticks spent with the story curtains resting at their target; set back to 0 when the curtains
     * start closing.
     */
    private static int bannerHold;
    /**
     * 0 and 4 play the map, 1 runs the intro, 2 and 3 show story banners; written to and read back
     * from the game record.
     */
    public static int state;
    public static int tickCount;
    /**
     * Vertical centre of the intro image; setEntry starts it at 320, below the screen.
     */
    public static int introY;
    public static int introStep;
    /**
     * Screen entered when the intro ends; taken from the signed high byte of the setEntry value.
     */
    public static int startGroup;
    /**
     * Id of the key-14 marker sprite the player appears at after the intro; the low byte of the
     * setEntry value.
     */
    public static int startIndex;
    /**
     * Wrapped lines of the current status text, or null when none shows; tickTimers clears it when
     * its timer runs out.
     */
    public static String[] statusLines;
    private static int statusY;
    private static int statusWidth;
    private static int statusHeight;
    /**
     * Ticks left before the status text is cleared; showStatus sets it to the text length plus 5.
     */
    private static int statusTimer;
    /**
     * Ticks since the status text appeared; for centred text this is also how many characters have
     * been revealed.
     */
    private static int statusElapsed;
    private static boolean statusCentered;
    /**
     * Extra pixels added below each centred status line and to the block height.
     */
    private static int statusPad = 0;
    private static int bannerIndex;
    /**
     * String id of the text that showBanner splits into one banner line per step.
     */
    private static int bannerTable;
    /**
     * Fifteen on/off bytes indexed 0 to 14 through setFlag, isFlag and toggleFlag; saved as one
     * block in the game record.
     */
    public static byte[] levelFlags;
    public static int coins;
    public static int keys;
    public static int worldIndex;
    public static int health;
    public static int power;
    /**
     * Bit k is set once key 70 + k has been unlocked, for keys 70 to 99.
     */
    public static int unlockBits;
    /**
     * One bit per screen number, tested by enterScreen to tell a first visit from a later one;
     * cleared on entering screen 1.
     */
    public static long visitedMask;
    /**
     * One bit per screen; when a screen's bit is set the token counter row is painted, and
     * spending five tokens in runEvent clears it.
     */
    public static long doneMask;
    public static int steps;
    public static int kills;
    public static boolean promptShown;
    public static boolean drawTiles = true;
    public static boolean suppressAlert = false;
    public static boolean showCounters = true;
    /**
     * Set by applyKeyMask when the cursor cannot take the carried block or cell action;
     * paintCursor then draws the alternate corner images.
     */
    private static boolean cursorInvalid;
    public static GameScreen instance;
    /**
     * 0 shows the fade image in a frame that narrows; any other value shows it in a centred
     * window.
     */
    private static byte fadeMode;
    /**
     * Image being faded over the map; updateMap drops it once fadeCur has passed fadeMax.
     */
    private static Graphics fadeImage;
    private static int fadeCur;
    private static int fadeMax;
    /**
     * Pixel size of one map cell, taken from the width of the first tile image; on the home map it
     * is twice the width of image 1674.
     */
    public static int cellSize;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Eased camera point; it moves toward scrollX/scrollY by at most 100 pixels a tick and is the
     * centre paintWorld aims at.
     */
    private static int viewTargetX;
    private static int viewTargetY;
    /**
     * Camera aim point in map pixels, usually the focus sprite or the centre of the edit cursor.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Row-major cell values, mapWidth by mapHeight; negative values are empty, and on the home map
     * 0 to 15 are open cells, 16 to 19 borders and 20 to 25 placement parts.
     */
    private static byte[] cells;
    /**
     * Placement kind for each home-map cell, same indexing as cells; -1 where no placement lies.
     */
    private static byte[] cellColors;
    /**
     * For stage bit i, presets[i] holds pairs of cell index and new cell value written by
     * applyFlagTiles.
     */
    private static short[][] presets;
    public static int stageMask;
    /**
     * -2 means no screen is loaded, so enterScreen ignores it and updateMap does nothing; -1 is
     * the editable home map, 0 auto-pans and is never saved, and other numbers index the level
     * tables.
     */
    public static int screen = -2;
    /**
     * -1 until the all-done alert has been shown on the current visit; it then holds the screen so
     * the alert is not raised again.
     */
    public static int dialogScreen;
    /**
     * Home map only: 0 gives control to the player, 1 moves a cell cursor, 2 browses existing
     * placements.
     */
    public static int cursorMode;
    /**
     * Base image id for the tiles of layer 2; cell values are added to it when drawing.
     */
    public static int tileA;
    /**
     * Base image id for layer 0; equal to tileA on level screens and different on the home map.
     */
    public static int tileB;
    public static int variant;
    /**
     * Pan direction on screen 0, +1 or -1 pixel per tick.
     */
    private static byte scrollDir;
    /**
     * Ticks screen 0 waits after reversing its pan.
     */
    private static byte scrollWait;
    public static int camX;
    public static int camY;
    /**
     * Cursor position and size in cells on the home map; the size grows to cover a placement under
     * it.
     */
    private static int cursorX;
    private static int cursorY;
    private static int cursorW;
    private static int cursorH;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int score;
    /**
     * Screen point the coin floaters fly to; captured the first time the counters are painted
     * while it is still 0.
     */
    public static int labelX;
    public static int labelY;
    /**
     * Placement blocks on the home map, kept in row-major order by sortPlacements; the index order
     * also drives cursor cycling and kind spreading.
     */
    public static Vector pageList;
    /**
     * Placement carried by the cursor; it is left out of overlap lookups and of the stamped cells
     * until it is put down.
     */
    public static Placement selectedPage;
    /**
     * One bit per cell, set where the cell was non-negative when buildBitmap ran; those cells
     * refuse edits and placements.
     */
    private static byte[] bitmap;
    /**
     * Head node of a circular sprite list; walks start at next and stop when they come back to the
     * head.
     */
    public static ListNode mapSprites;
    /**
     * Sprites owned by the player but not linked to a placement; sprites taken off a placement are
     * appended here.
     */
    public static ListNode itemList;
    /**
     * Sprite the camera follows; player input is applied only when this is the player.
     */
    public static Sprite focusSprite;
    public static Sprite player;
    /**
     * Each entry is int[6]: image, x, y, target x, target y, ticks to wait before moving.
     */
    private static Vector floaters;
    /**
     * Range of cell values that probe modes 1 and 2 include or exclude.
     */
    public static int minTile;
    public static int maxTile;
    /**
     * Range of cell values getEditValue reports on level screens.
     */
    public static int minKind;
    public static int maxKind;
    public static int paramP;
    public static int paramQ;
    /**
     * Kind byte for each cell value, read by selectTiles to pick collision shapes.
     */
    public static byte[] tileKinds;
    /**
     * Start of this screen's three 7-entry stripe records in Tables.layoutData; negative means
     * none.
     */
    public static int styleIndex;
    private static int targetDoor;
    private static int targetScreen;
    /**
     * Inclusive pixel rectangle tested by checkProbe, set through setProbeRect.
     */
    public static int probeX0;
    public static int probeY0;
    public static int probeX1;
    public static int probeY1;
    /**
     * 0 tests all tiles, 1 only values in minTile..maxTile and no sprites, 2 all tiles except that
     * range; reset to 0 after each probe.
     */
    public static byte probeMode;
    /**
     * Cell column, row and value of the last tile hit; a sprite hit only sets hitKind, to minus
     * its key.
     */
    public static int hitX;
    public static int hitY;
    public static int hitKind;
    /**
     * Passed to selectTiles; any value other than 0 also skips the sprite pass and the above-map
     * hit.
     */
    public static int probeLayer;
    /**
     * Sprite ignored by the next probe, usually the one doing the probing.
     */
    public static Sprite probeSkip;
    /**
     * When set, key-1 sprites inside the probe are triggered instead of counting as a hit.
     */
    public static boolean probeEdit;
    /**
     * State value read from the game record; continueGame uses it to choose between resuming and
     * the ending story.
     */
    public static int loadedState;
    public static boolean immortal;
    public static int unlockedStage;
    public static int maxStage;

    /**
     * Registers the single instance that static methods use for width and height, and starts with
     * no screen loaded.
     */
    public GameScreen() {
        super((byte) 0);
        instance = this;
        floaters = new Vector();
        // Fifteen flags, the same size loadGame and resetGameState allocate.
        levelFlags = new byte[15];
        screen = -2;
        OptionMenu.wallpaperIndex = -1;
        OptionMenu.colorA = -1;
        OptionMenu.colorB = -1;
    }

    public static void continueGame() {
        // Resumes a saved game on its saved screen without rebuilding fresh scene parts, or starts
        // the opening story when nothing usable was loaded.
        SoundPlayer.stopAll();
        dialogScreen = -1;
        focusSprite = null;
        // loadGame reports failure when there is no player or the saved state was the opening
        // story, so that story restarts; state 3 replays the ending story.
        if (loadGame()) {
            if (loadedState == 3) {
                startStory(3);
                return;
            }
            enterScreen(screen, false);
            return;
        }
        startStory(2);
    }

    private static void initNewGame() {
        // Clears the saves and progress before the player exists, so the new player and item list
        // are not mixed with the previous game.
        resetGameState();
        player = Sprite.newPlayer();
        setFlag(8);
        itemList = new Sprite();
        itemList.append(Sprite.newSprite(70));
        setUnlocked(70);
        // Screen 2 is entered with player set, then door 0 moves the player and the camera is
        // snapped so play starts without a pan.
        enterScreen(2, true);
        activateSprite(0);
        selectSprite(30);
        snapView();
    }

    public static void saveAndClose() {
        // The level is saved first because saveLevel picks its record from screen, which is
        // cleared below.
        saveLevel();
        saveGame();
        player = null;
        // With screen at -2, a following enterScreen does not save the closed level a second time.
        screen = -2;
    }

    public static void setFlag(int var0) {
        // Valid indexes are 0 to 14; the array holds 15 flags.
        levelFlags[var0] = 1;
    }

    public static boolean isFlag(int var0) {
        return (levelFlags[var0] != 0);
    }

    public static void toggleFlag(int var0) {
        levelFlags[var0] ^= 1;
    }

    private static void enterAtDoor(int newScreen, int doorIndex, int action) {
        // The door is found among the sprites just restored or built by enterScreen; when no
        // key-50 sprite matches, the player is not moved and nothing is saved.
        enterScreen(newScreen, true);
        Sprite door;
        if ((door = findSpriteByIndex(doorIndex)) != null) {
            // The arrival x is kept 25 pixels inside the map edges.
            int x = DrawUtil.clamp(25, door.posX, instance.width - 25);
            int y = door.posY;
            // Screen 29 drops the player 25 pixels below the door and ORs 5 into the action; other
            // screens use the door position as is.
            if (screen == 29) {
                player.placeAt(x, y + 25, 5 | action);
            } else {
                player.placeAt(x, y, action);
            }

            selectSprite(30);
            snapView();
            // Saving right after placement makes a resumed game start at this door.
            saveGame();
            saveLevel();
        }
    }

    public static void enterScreen(int newScreen, boolean freshEntry) {
        // -2 is the no-screen value, so the call leaves everything unchanged.
        if (newScreen == -2) {
            return;
        }
        Graphics.resetClip();
        Sprite.hovered = null;
        // Curtains start closed at 160 and updateMap opens them toward 0 at 15 pixels a tick,
        // about 11 ticks.
        bannerTarget = 0;
        bannerY = 160;
        // Only a switch away from a loaded screen saves it; re-entering the same screen keeps its
        // saved record.
        if (screen != -2 && screen != newScreen) {
            saveLevel();
        }

        Sprite.collected = 0;
        Sprite.hitTimer = 0;
        Sprite.pendingSprite = null;
        presets = null;
        stageMask = 0;
        screen = newScreen;
        mapSprites = new Sprite();
        pageList = null;
        focusSprite = null;
        showStatus(null, false);
        scrollDir = 1;
        // The home map gets its 32 by 32 size and tile bases here; its cells come later from
        // loadLevel or buildLevel.
        if (screen == -1) {
            tileA = 1674;
            tileB = 1709;
            cellSize = Graphics.imageWidth(1674) * 2;
            variant = 0;
            mapWidth = 32;
            mapHeight = 32;
        } else {
            // Each screen owns four entries in levelPairs: packed cells, tile set, preset list (-1
            // for none) and variant; screen 3 reads entries 12 to 15.
            int levelBase = 4 * screen;
            cells = AppLoader.unpack(Tables.levelPairs[levelBase + 0]);
            short presetIndex;
            presets = (presetIndex = Tables.levelPairs[levelBase + 2]) != -1 ? CharWidthTable.tilePresets[presetIndex] : null;
            short tileSet = Tables.levelPairs[levelBase + 1];
            tileKinds = Tables.tileKinds[tileSet];
            variant = Tables.levelPairs[levelBase + 3];
            // Each tile set owns eight entries: base image, the minTile/maxTile range, the
            // minKind/maxKind range, two parameters and the style index.
            int tileSetBase = 8 * tileSet;
            tileA = tileB = Tables.tileSets[tileSetBase + 0];
            cellSize = Graphics.imageWidth(tileA);
            minTile = Tables.tileSets[tileSetBase + 1];
            maxTile = Tables.tileSets[tileSetBase + 2];
            minKind = Tables.tileSets[tileSetBase + 3];
            maxKind = Tables.tileSets[tileSetBase + 4];
            paramP = Tables.tileSets[tileSetBase + 5];
            paramQ = Tables.tileSets[tileSetBase + 6];
            styleIndex = Tables.tileSets[tileSetBase + 7];
            // The unpacked data starts with width and height; the loop moves the cells down two
            // places and subtracts 1, so stored [w, h, 1, 0] becomes [0, -1], with 0 in the data
            // meaning an empty cell.
            mapWidth = cells[0];
            mapHeight = cells[1];
            for (int i = 0; i < cells.length - 2; ++i) {
                cells[i] = (byte)(cells[i + 2] - 1);
            }
        }

        // The widget takes the map's pixel size; 20 cells of 24 pixels make it 480 wide.
        instance.width = mapWidth * cellSize;
        instance.height = mapHeight * cellSize;
        if (styleIndex >= 0) {
            for (int stripe = 0; stripe < 3; ++stripe) {
                int image;
                // Stripe s of the style uses its image at layoutData[styleIndex + 7s + 5], the
                // same entry drawStripe draws; zero or negative means no image.
                if ((image = Tables.layoutData[styleIndex + (7 * stripe + 5)]) > 0) {
                    GameCanvas.queueKey(image);
                }
            }
        }
        // In the story states the screen is only a backdrop: sprites are not restored and the rest
        // of the setup, including state 0, is skipped.
        if (state == 2 || state == 3) {
            return;
        }
        if (screen == 1) {
            visitedMask = 0L;
        }

        // Screen 0 has no save record, so it is built fresh on every entry; other screens use
        // their record when one reads back.
        if (screen != 0 && loadLevel()) {
            if (screen >= 2) {
                // The first visit to a screen from 2 upward builds its scene with flags 9. Later
                // visits build it with flag 8 only when freshEntry asks for it.
                if ((visitedMask & (1L << screen)) == 0L) {
                    ScriptRunner.buildScene(screen, 9);
                } else if (freshEntry) {
                    ScriptRunner.buildScene(screen, 8);
                }
            }

            // Unless the restored scene chose a focus, the camera follows the player (id 30).
            if (focusSprite == null) {
                selectSprite(30);
            }

            if (focusSprite != null) {
                scrollToSprite(focusSprite);
            }

            snapView();
        } else {
            mapSprites = new Sprite();
            if (screen == 0) {
                // Screen 0 starts its pan at x 120, the left end of its pan range.
                setScroll(120, mapHeight * 32);
            }

            if (screen == -1) {
                // Without a saved home map a default one is built, and the player is set 10 pixels
                // above marker sprite 2.
                buildLevel();
                Sprite startSprite = findSpriteById(2);
                player.placeAt(startSprite.posX, startSprite.posY - 10, 0);
            }

            ScriptRunner.buildScene(screen, 11);
            selectSprite(30);
            if (screen == 2) {
                // Only the first build of screen 2 starts script 0.
                ScriptRunner.startScript(0);
            }
        }

        if (screen == 1) {
            // Screen 1 re-creates its world entrance sprites on every entry.
            resetSpawns();
        }

        if (screen == -1) {
            // The home map refreshes its coin icons and recounts the build cost, and the unlock
            // prompts may run again.
            refreshCoinIcons();
            recountOpen();
            promptShown = false;
        }

        // stageMask was reset above and may have been restored by loadLevel; each set bit
        // re-applies its cell patches.
        applyFlagTiles();
        cursorMode = 0;
        // Tokens carry over a resume but start from zero on a fresh entry.
        if (freshEntry) {
            Sprite.tokens = 0;
        }

        // The eased view jumps straight to the aim point so the new screen appears without a pan.
        viewTargetX = scrollX;
        viewTargetY = scrollY;
        GameCanvas.queueKey(tileA);
        // tileB is queued only when it differs from tileA, so one base is not queued twice.
        if (tileB != tileA) {
            GameCanvas.queueKey(tileB);
        }

        GameCanvas.queueKey(18);
        GameCanvas.queueKey(41);
        GameCanvas.queueKey(-9999);
        GameCanvas.queueKey(-9999);
        // Ends in map play; updateIntro has already set state 0 before calling here.
        state = 0;
    }

    private static void scrollToSprite(Sprite var0) {
        setScroll(var0.posX, var0.posY);
    }

    private static void setScroll(int var0, int var1) {
        scrollX = var0;
        scrollY = var1;
    }

    private static void snapView() {
        // Makes the eased view equal the aim point, so hasMoved reports false until the aim moves
        // again.
        viewTargetX = scrollX;
        viewTargetY = scrollY;
    }

    public final void paint(Graphics var1) {
        switch(state) {
            case 0:
            case 4:
                paintWorld(var1);
                break;
            case 1:
                paintIntro(var1);
                break;
            case 2:
            case 3:
                paintStory(var1);
        }

    }

    private static void paintStory(Graphics var0) {
        paintBackdrop(var0);
        drawStatus(var0);
        paintCurtains(var0);
    }

    public static void clipToScreen(Graphics var0) {
        if (var0 != null) {
            var0.clipRect(0, 0, 240, 320);
        }

    }

    private void paintWorld(Graphics g) {
        // The camera centres the eased point on the 240 by 320 screen and is kept inside the map:
        // viewTargetX 100 on a 480-wide map gives clamp(0, -20, 240) = 0.
        camX = DrawUtil.clamp(0, viewTargetX - 120, width - 240) - 0;
        camY = DrawUtil.clamp(0, viewTargetY - 160, height - 320) - 0;
        int viewRight = camX + 240;
        int viewBottom = camY + 320;
        paintBackdrop(g);
        // With no screen or no cells only the backdrop is painted, so the overlays below are
        // skipped too.
        if (screen != -2 && cells != null) {
            // Visible cells, limited to the map: camX 100 with 24-pixel cells gives columns 4 to
            // 340 / 24 = 14.
            int firstCol = Math.max((camX + 0) / cellSize, 0);
            int lastCol = Math.min((viewRight + 0) / cellSize, mapWidth - 1);
            int firstRow = Math.max((camY + 0) / cellSize, 0);
            int lastRow = Math.min((viewBottom + 0) / cellSize, mapHeight - 1);
            // Sprites are drawn only when their whole box lies inside the view widened by 2
            // pixels; the others are marked not visible.
            int minLeft = camX + 0 - 2;
            int minTop = camY + 0 - 2;
            int maxRight = viewRight + 0 + 2;
            int maxBottom = viewBottom + 0 + 2;
            clipToScreen(g);

            // layers 0 and 2 are tiles, layers 1 and 3 are sprites
            for(int layer = 0; layer < 4; ++layer) {
                if (layer != 1 && layer != 3) {
                    if (drawTiles) {
                        // Layer 0 draws with tileB and layer 2 with tileA; layer 2 is drawn only
                        // on the home map, where it adds a second glyph pass.
                        int tileBase = layer == 0 ? tileB : tileA;
                        if ((layer != 2 || screen == -1) && tileBase != 0) {
                            // Screen x of the first visible column; camX 100 with 24-pixel cells
                            // puts it at -(100 % 24) = -4, so the column is partly off screen.
                            int rowStartX = (firstCol - camX / cellSize) * cellSize - camX % cellSize;
                            clipToScreen(g);
                            g.textStyle = -1;
                            int y = (firstRow - camY / cellSize) * cellSize - camY % cellSize;

                            for(int row = firstRow; row <= lastRow; ++row) {
                                int x = rowStartX;

                                for(int col = firstCol; col <= lastCol; ++col) {
                                    int cellIndex = row * mapWidth + col;
                                    byte tile;
                                    if ((tile = cells[cellIndex]) >= 0) {
                                        if (screen == -1) {
                                            // Home-map cells are drawn as four quarter glyphs
                                            // carrying their placement colour; other screens draw
                                            // one image per cell.
                                            drawCellGlyphs(g, x, y, tile, tileBase, cellColors[cellIndex]);
                                        } else {
                                            g.drawImage(tileBase + tile, x, y, 20);
                                        }
                                    }

                                    x += cellSize;
                                }

                                y += cellSize;
                            }
                        }
                    }
                } else {
                    for(Sprite sprite = (Sprite)mapSprites.next; sprite != mapSprites; sprite = (Sprite)sprite.next) {
                        if (sprite.active && sprite.left >= minLeft && sprite.right <= maxRight && sprite.top >= minTop && sprite.bottom <= maxBottom) {
                            if (layer == 1) {
                                // On the home map the sprite linked to the carried placement is
                                // not drawn while the cursor holds it.
                                if (screen != -1 || selectedPage == null || selectedPage.link != sprite) {
                                    sprite.paint(g);
                                }
                            } else {
                                sprite.paintOverlay(g);
                            }

                            sprite.visible = true;
                        } else {
                            sprite.visible = false;
                        }
                    }

                    // The player is painted after every map sprite in each sprite layer, so it
                    // sits on top.
                    if (player != null) {
                        if (layer == 1) {
                            player.paint(g);
                        } else {
                            player.paintOverlay(g);
                        }
                    }
                }
            }

            DrawUtil.resetClip(g);
            // Cycles 0, 1, 2 with one step every two frames, making the scroll arrows bob.
            int arrowShift = GameCanvas.frameCount / 2 % 3;
            // Cursor mode 1 shows an arrow only on the sides where the camera can still move.
            if (screen == -1 && cursorMode == 1) {
                paintCursor(g, displayBlocked);
                if (!displayBlocked) {
                    if (camX > 0) {
                        g.drawImage(1087, 5 - arrowShift, 160, 6);
                    }

                    if (camX < width - 240) {
                        g.drawImage(1088, 235 + arrowShift, 160, 10);
                    }

                    if (camY > 0) {
                        g.drawImage(1089, 120, 25 - arrowShift, 17);
                    }

                    if (camY < height - 320) {
                        g.drawImage(1090, 120, 320 - MenuPanel.softKeyHeight() - 5 + arrowShift, 33);
                    }
                }
            } else if (screen == -1 && cursorMode == 2) {
                paintCursor(g, displayBlocked);
                // Mode 2 shows both arrows when there is another placement to cycle to.
                if (!displayBlocked && pageList.size() > 1) {
                    g.drawImage(1087, 5 - arrowShift, 160, 6);
                    g.drawImage(1088, 235 + arrowShift, 160, 10);
                }
            }

            if (Sprite.hovered != null) {
                Sprite.hovered.paintFocus(g);
            }

            paintCounters(g);
            paintFloaters(g);
            drawStatus(g);
            // Skipped when the target is the fade image itself, so the image is not drawn onto
            // itself.
            if (fadeImage != null && g != fadeImage) {
                paintFade(g);
            }

            paintHint(g);
            // Curtains are painted last so they cover every other layer.
            paintCurtains(g);
        }
    }

    private static void drawText(Graphics var0, String var1, int var2, int var3, int var4) {
        var0.drawString(var1, var2, var3, var4);
    }

    private void paintCounters(Graphics var1) {
        if (player == null) {
            return;
        }

        if (screen == 0) {
            return;
        }

        // Counters are drawn in font 0, rows one line height apart.
        int var2 = GameCanvas.lineHeight;
        var1.setFont(0);
        var1.textStyle = 0;
        if (screen == 1) {
            return;
        }

        // The home map shows only the build cost against the budget, as score/steps.
        if (screen == -1) {
            int var3 = 21 + var2 / 2;
            int var4 = Graphics.imageWidth(1105) + var2 / 3;
            var1.drawImage(1105, 240, var3, 10);
            drawText(var1, score + "/" + steps, 240 - var4, var3 + 1, 10);
            return;
        }

        if (displayBlocked) {
            return;
        }

        // One icon for every four kills, eight per 14-pixel row; the image offset clamp(0,
        // coinCount - 4i, 4) fills it by quarters, so coinCount 6 gives offsets 4, 2 and 0 for the
        // first three icons.
        for(int var5 = 0; var5 < kills / 4; ++var5) {
            int var6 = var5 % 8 * 14;
            int var7 = var5 / 8 * 14;
            var1.drawImage(1110 + DrawUtil.clamp(0, Sprite.coinCount - var5 * 4, 4), var6, var7, 20);
            // Icons up to index doneCount get a second image that alternates each frame.
            if (Sprite.doneCount >= var5) {
                var1.drawImage(1115 + GameCanvas.frameCount % 2, var6, var7, 20);
            }
        }

        int var8 = 1 + var2 / 2;
        if (showCounters) {
            int var9 = Graphics.imageWidth(1104) + var2 / 3;
            var1.drawImage(1104, 240, var8, 10);
            drawText(var1, "" + Sprite.balance, 240 - var9, var8 + 1, 10);
            int var10 = var8 + var2;
            var1.drawImage(1105, 240, var10, 10);
            drawText(var1, "" + Sprite.shownCount, 240 - var9, var10 + 1, 10);
            // The first painted counters fix where coin floaters land: the centre of icon 1105 on
            // its row.
            if (labelX == 0) {
                labelX = 240 - Graphics.imageWidth(1105) / 2;
                labelY = var10;
            }

            int var11 = var10 + var2;
            // The token row, out of five, shows only on screens whose doneMask bit is set.
            if ((doneMask & (1L << screen)) != 0L) {
                var1.drawImage(1106, 240, var11, 10);
                drawText(var1, "" + Sprite.tokens + "/5", 240 - var9, var11 + 1, 10);
            }
        }
    }

    private static void paintCurtainTop(Graphics var0, int var1) {
        // Draws the top curtain var1 pixels tall, with a double line at its lower edge until it
        // closes fully.
        DrawUtil.resetClip(var0);
        var0.color = 0;
        var0.fillRect(0, 0, 240, var1);
        if (var1 < 160) {
            drawDoubleLine(var0, 0, var1 - 2, 240);
        }

    }

    public static void drawDoubleLine(Graphics var0, int var1, int var2, int var3) {
        // Two one-pixel lines, the first at var2 and the second just above it.
        var0.color = 16737474;
        var0.fillRect(var1, var2, var3, 1);
        var0.color = 13041831;
        var0.fillRect(var1, var2 - 1, var3, 1);
    }

    private static void paintCurtainBottom(Graphics var0, int var1) {
        DrawUtil.resetClip(var0);
        // Mirrors the top curtain: a band of the same height at the bottom, lines drawn just
        // inside its upper edge.
        int var2 = 320 - var1;
        var0.color = 0;
        var0.fillRect(0, var2, 240, var1);
        if (var1 < 160) {
            var0.color = 16737474;
            var0.fillRect(0, var2 + 1, 240, 1);
            var0.color = 13041831;
            var0.fillRect(0, var2 + 2, 240, 1);
        }

    }

    private static void paintCurtains(Graphics var0) {
        // Both bands share bannerY, so the gap between them stays centred.
        if (bannerY > 0) {
            paintCurtainTop(var0, bannerY);
        }

        if (bannerY > 0) {
            paintCurtainBottom(var0, bannerY);
        }

    }

    public static boolean hasMoved() {
        // True while the eased view has not yet reached the aim point.
        return (scrollX != viewTargetX || scrollY != viewTargetY);
    }

    private static void paintIntro(Graphics var0) {
        var0.color = 0;
        var0.fillRect(0, 0, 240, 320);
        // Rows of image 926 scroll up by (height - 1) * 3 pixels a tick; with height 20 at
        // tickCount 2 the offset is 114, and rows start at -114 and step 20.
        int var3 = Graphics.imageHeight(926);
        int var2 = tickCount * (var3 - 1) * 3;
        int var1 = 0;

        for(int var4 = -var2; var4 < 320; var4 += var3) {
            // Rows more than one image height above the screen are skipped; in the example the
            // first drawn row is at -14.
            if (var4 >= -var3) {
                var0.drawImage(926, 120, var4, 17);
                // Every fourth row adds the side images; the count includes skipped rows, so the
                // pattern moves with the rows.
                if (var1 % 4 == 0) {
                    var0.drawImage(927, 70, var4, 17);
                    var0.drawImage(927, 170, var4, 17);
                }
            }

            ++var1;
        }

        var0.drawImage(925, 120, introY, 3);
        // The player icon is drawn 6 pixels below the intro image centre, switching frames each
        // tick.
        Sprite.drawSprite(var0, 445 + GameCanvas.frameCount % 2, 120, introY + 6, Sprite.playerIcon, 255 & Sprite.playerColours, 0);
    }

    private static void paintBackdrop(Graphics var0) {
        if (screen == -1) {
            // The home map tiles its wallpaper chosen in the options, or bonusC when none is
            // chosen; the backdrop moves at a quarter of the camera speed.
            DrawUtil.fillTiled(var0, 1142 + (OptionMenu.wallpaperIndex >= 0 ? OptionMenu.wallpaperIndex : bonusC), 0, 0, 240, 320, camX / 4, camY / 4);
        } else if (screen >= 25 && screen <= 29) {
            // Screens 25 to 29 share one tiled backdrop; other screens draw the layered sky.
            DrawUtil.fillTiled(var0, 1853, 0, 0, 240, 320, camX / 4, camY / 4);
        } else {
            drawSky(var0, camX);
        }
    }

    public final void update() {
        switch(state) {
            case 0:
            case 4:
                updateMap();
                break;
            case 1:
                updateIntro();
                break;
            case 2:
            case 3:
                updateStory();
        }

    }

    private static void updateStory() {
        // Pans the sky backdrop 4 pixels a tick while the story shows.
        camX += 4;
        // While the target is 80, banner lines advance: once a line's elapsed ticks reach its
        // timer, the next line shows, and after the last one the curtains start closing.
        if (bannerTarget == 80) {
            if (bannerY == bannerTarget) {
                ++bannerHold;
            }

            // The story states do not call tickTimers, so the elapsed count is advanced here; key
            // 19 sets it to 9999 to skip the line.
            ++statusElapsed;
            if (statusElapsed >= statusTimer && !showBanner(++bannerIndex)) {
                bannerTarget = 160;
                bannerHold = 0;
            }
        } else if (bannerY == bannerTarget) {
            // The opening story ends with a new game; the ending story goes to the intro with
            // -254, which gives startGroup -1 and startIndex 2, landing at marker 2 of the home
            // map.
            if (state == 2) {
                setFlag(8);
                state = 0;
                initNewGame();
            } else if (state == 3) {
                setEntry(-254);
            }
        }

        // Curtains move 10 pixels a tick, so opening from 160 to 80 takes 8 ticks.
        bannerY = DrawUtil.approach(bannerY, bannerTarget, 10);
    }

    private void updateMap() {
        if (screen == -2) {
            return;
        }

        if (bannerY != bannerTarget) {
            // On the map the curtains move 15 pixels a tick toward their target.
            bannerY = DrawUtil.approach(bannerY, bannerTarget, 15);
        }

        if (screen == -1 && cursorMode == 1 && GameCanvas.tickDue) {
            // Repeats cursor moves while a direction is held, paced by the canvas tick.
            handlePress();
        }

        if (screen == 0) {
            if (scrollWait > 0) {
                --scrollWait;
            } else {
                // Screen 0 pans 1 pixel a tick and turns back, after 8 waiting ticks, when the aim
                // leaves the range 120 to width - 120.
                scrollX += scrollDir;
                if (scrollX < 120 || scrollX > width - 120) {
                    scrollDir = (byte)(scrollDir * -1);
                    scrollWait = 8;
                }
            }
        }

        if (focusSprite != null && (screen != -1 || cursorMode == 0)) {
            // Key-22 sprites are followed at their anchor point instead of their position.
            if (focusSprite.key == 22) {
                setScroll(focusSprite.anchorX(), focusSprite.anchorY());
            } else {
                setScroll(focusSprite.posX, focusSprite.posY);
            }

            // The player interacts on its own only when it has focus, the screen is not blocked,
            // frames are more than 100 ms apart and no fade runs.
            if (focusSprite == player && !displayBlocked && GameCanvas.frameDelta > 100L && fadeImage == null) {
                player.interact();
            }
        }

        if (screen == -1 && cursorMode != 0) {
            // In cursor modes the camera aims at the centre of the cursor block; cursorX 3 with
            // cursorW 2 and 48-pixel cells gives 144 + 48 = 192.
            setScroll(cursorX * cellSize + cursorW * cellSize / 2, cursorY * cellSize + cursorH * cellSize / 2);
        }

        // Eases the view by at most 100 pixels per axis each tick.
        viewTargetX = DrawUtil.stepToward(viewTargetX, scrollX, 100);
        viewTargetY = DrawUtil.stepToward(viewTargetY, scrollY, 100);
        // While the display is blocked, game logic stops after the camera step, except on screen
        // 0.
        if (displayBlocked && screen != 0) {
            return;
        }

        // The script tick runs before sprites so their update sees its effects.
        ScriptRunner.runScript(0);

        for(Sprite var1 = (Sprite)mapSprites.next; var1 != mapSprites; var1 = (Sprite)var1.next) {
            var1.update();
            if (screen == 0) {
                var1.step();
            }
        }

        if (player != null) {
            player.update();
        }

        // The count is post-incremented, so the fade lasts fadeMax + 1 ticks before the image is
        // dropped.
        if (fadeImage != null && fadeCur++ >= fadeMax) {
            fadeImage = null;
        }

        tickTimers();
        // When no remaining items are left, the alert shows once per visit and closes the
        // curtains; its confirm code 3584 is handled in handleKey.
        if (!suppressAlert && player != null && Sprite.remaining == 0 && dialogScreen == -1) {
            dialogScreen = screen;
            bannerTarget = 160;
            String var2 = Strings.get(375);
            MenuItem.createLabel(Strings.get(374), var2, 3584, 1, null);
            if (DemoManager.demoEnabled && !DemoManager.usePlayLimit) {
                DemoManager.endDemo();
            }

            GameCanvas.playSound(2);
        }

        updateFloaters();
        if (!promptShown) {
            // Unlock prompts are checked until checkPrompts marks them done.
            checkPrompts();
        }
    }

    private static void tickTimers() {
        // Counts the status text down; elapsed keeps rising meanwhile, which reveals centred text
        // one character per tick.
        if (statusTimer > 0) {
            ++statusElapsed;
            --statusTimer;
            if (statusTimer == 0) {
                statusLines = null;
            }
        }

    }

    private static void updateIntro() {
        ++tickCount;
        // The intro image rises to the middle, then speeds up as it leaves the top, doubling
        // its step up to 32.
        if (introY > 160) {
            introY = DrawUtil.stepToward(introY, 160, 32);
            introStep = 1;
        } else if (introY < -Graphics.imageHeight(925) / 2) {
            state = 0;
            enterScreen(startGroup, true);
            Sprite var0;
            // The player arrives at the marker with id startIndex, which is woken and set to state
            // 4 for 17 ticks; when no marker matches the player is left where enterScreen put it
            // and nothing is saved.
            if ((var0 = findSpriteById(startIndex)) != null) {
                player.placeAt(var0.posX, var0.posY, 264);
                scrollToSprite(player);
                snapView();
                Sprite.heldSprite = player;
                var0.wake();
                var0.state = 4;
                var0.stateTimer = 17;
                saveGame();
                saveLevel();
            }

            Sprite.delay = 14;
            GameCanvas.dropExpired();
        } else {
            introY -= introStep;
            introStep = Math.min(introStep * 2, 32);
        }

    }

    public static void setProbeRect(int x, int y, int w, int h) {
        probeX0 = x;
        probeY0 = y;
        // Corners are inclusive: x 10 with width 4 covers 10 to 13.
        probeX1 = x + w - 1;
        probeY1 = y + h - 1;
    }

    public static int findFreeUp(int var0, int var1) {
        // Moves up one pixel at a time until a 1 by 1 probe hits and returns that y; above the map
        // a probe counts as a hit, so the walk stops by -1.
        while(!probeRect(var0, var1, 1, 1)) {
            --var1;
        }

        return var1;
    }

    public static int findFreeDown(int var0, int var1) {
        // Moves down one pixel at a time until a 1 by 1 probe hits and returns that y.
        while(!probeRect(var0, var1, 1, 1)) {
            ++var1;
        }

        return var1;
    }

    public static boolean probeRect(int x, int y, int w, int h) {
        // Sets the rectangle and probes it with whatever mode, layer, skip and edit options were
        // set just before.
        setProbeRect(x, y, w, h);
        return checkProbe();
    }

    public static boolean checkProbe() {
        boolean hit = false;
        // A rectangle whose top is above the map skips all scans; it counts as a hit only for
        // layer 0 outside mode 1, with the hit fields zeroed.
        if (probeY0 >= 0) {
            // Cells touched by the rectangle: with 24-pixel cells, x 30 to 50 covers columns 1 and
            // 2.
            int firstCol = probeX0 / cellSize;
            int lastCol = probeX1 / cellSize;
            int firstRow = probeY0 / cellSize;
            int lastRow = probeY1 / cellSize;
            int rowStart = firstRow * mapWidth;
            int rowY = firstRow * cellSize;
            int editMap = screen == -1 ? 1 : 0;
            int row = firstRow;
            while (row <= lastRow && !hit) {
                int cellIndex = rowStart + firstCol;
                int cellX = firstCol * cellSize;
                // Rows that start beyond the cell array are not scanned.
                if (cellIndex < cells.length) {
                    int col = firstCol;
                    while (col <= lastCol && !hit) {
                        cell: {
                            byte tile;
                            // Negative cells are empty on normal screens. On the edit map every
                            // cell is tested, and a 0 cell counts as a hit without setting hitX,
                            // hitY or hitKind.
                            if ((tile = cells[cellIndex++]) >= 0 || editMap != 0) {
                                if (editMap == 0 || tile != 0) {
                                    byte[] shapes;
                                    if (editMap != 0) {
                                        // ends the scan of the current row
                                        if (probeMode == 1) {
                                            break;
                                        }

                                        // On the home map each cell value has its own shape list;
                                        // values outside the table have none.
                                        if (tile >= 0 && tile < Tables.rectLists.length) {
                                            shapes = Tables.rectLists[tile];
                                        } else {
                                            shapes = Tables.emptyBytes;
                                        }
                                    } else {
                                        // Level screens pick shapes by tile kind, filtered by
                                        // probeMode against the minTile..maxTile range.
                                        switch(probeMode) {
                                            case 0:
                                                shapes = selectTiles(probeLayer, tile);
                                                break;
                                            case 1:
                                                if (tile >= minTile && tile <= maxTile) {
                                                    shapes = selectTiles(probeLayer, tile);
                                                    break;
                                                }
                                                shapes = LookupTable.EMPTY;
                                                break;
                                            case 2:
                                                if (tile >= minTile && tile <= maxTile) {
                                                    shapes = LookupTable.EMPTY;
                                                    break;
                                                }
                                                shapes = selectTiles(probeLayer, tile);
                                                break;
                                            default:
                                                shapes = LookupTable.EMPTY;
                                                break;
                                        }
                                    }

                                    // each shape is x, y, width, height
                                    int i = 0;
                                    int shapeLeft;
                                    int shapeTop;
                                    int shapeRight;
                                    int shapeBottom;
                                    // Walks the 4-byte shapes until one overlaps the probe; cell x
                                    // 48 with shape (0, 0, 48, 8) covers x 48 to 95 and the top 8
                                    // rows, so a probe at x 60 on row 3 of that cell hits.
                                    do {
                                        if (i >= shapes.length) {
                                            break cell;
                                        }

                                        shapeLeft = cellX + shapes[i++];
                                        shapeTop = rowY + shapes[i++];
                                        byte shapeW = shapes[i++];
                                        byte shapeH = shapes[i++];
                                        shapeRight = shapeLeft + shapeW - 1;
                                        shapeBottom = shapeTop + shapeH - 1;
                                    } while (probeX0 > shapeRight || probeY0 > shapeBottom || probeX1 < shapeLeft || probeY1 < shapeTop);

                                    hitX = col;
                                    hitY = row;
                                    hitKind = tile;
                                    hit = true;
                                } else {
                                    hit = true;
                                }
                            }
                        }

                        ++col;
                        cellX += cellSize;
                    }
                }

                ++row;
                rowStart += mapWidth;
                rowY += cellSize;
            }

            // Sprites are tested only when no tile was hit, on layer 0, outside mode 1, and stop
            // at the first hit.
            if (probeMode != 1 && probeLayer == 0 && !hit) {
                for(Sprite sprite = (Sprite)mapSprites.next; !hit && sprite != mapSprites; sprite = (Sprite)sprite.next) {
                    if (sprite != probeSkip) {
                        // Idle key-0 sprites, key-1 and key-3 sprites in mode 0, and keys 17, 22
                        // and 24 can block; hitKind takes minus the key, which is 0 for key 0.
                        switch(sprite.key) {
                            case 0:
                                if (sprite.counter <= 0 && sprite.inProbe()) {
                                    hitKind = -sprite.key;
                                    hit = true;
                                }
                                continue;
                            case 1:
                                if (sprite.mode == 0 && sprite.inProbe()) {
                                    if (probeEdit) {
                                        // In edit probes a key-1 sprite is set off and the scan
                                        // goes on without counting it as a hit.
                                        sprite.trigger();
                                        continue;
                                    }

                                    hitKind = -sprite.key;
                                    hit = true;
                                }
                                continue;
                            case 3:
                                if (sprite.mode != 0) {
                                    continue;
                                }
                                break;
                            case 17:
                            case 22:
                            case 24:
                                break;
                            default:
                                continue;
                        }

                        if (sprite.inProbe()) {
                            hitKind = -sprite.key;
                            hit = true;
                        }
                    }
                }
            }
        } else {
            hitX = 0;
            hitY = 0;
            hitKind = 0;
            if (probeLayer == 0 && probeMode != 1) {
                hit = true;
            }
        }

        // Every option is reset after each probe, so callers must set mode, layer, skip and edit
        // again right before the next one.
        probeSkip = null;
        probeMode = 0;
        probeLayer = 0;
        probeEdit = false;
        return hit;
    }

    public static void setDelayAll(int delay) {
        // Uses the probe rectangle already set: each idle key-0 sprite inside it gets the delay as
        // both its value and its counter.
        for(Sprite sprite = (Sprite)mapSprites.next; sprite != mapSprites; sprite = (Sprite)sprite.next) {
            if (sprite.key == 0 && sprite.counter <= 0 && sprite.inProbe()) {
                sprite.param = delay;
                sprite.counter = delay;
            }
        }

    }

    public static Sprite findSpriteInRect(Sprite skip, int x, int y, int w, int h) {
        setProbeRect(x, y, w, h);
        // Unlike checkProbe, this needs the sprite's box to lie fully inside the rectangle, and
        // returns the first match in list order.
        return findHitSprite(skip);
    }

    private static Sprite findHitSprite(Sprite skip) {
        for(Sprite sprite = (Sprite)mapSprites.next; sprite != mapSprites; sprite = (Sprite)sprite.next) {
            if (sprite != skip) {
                // Only key-1 sprites and key-3 sprites in mode 0 qualify.
                switch(sprite.key) {
                    case 1:
                        break;
                    case 3:
                        if (sprite.mode != 0) {
                            continue;
                        }
                        break;
                    default:
                        continue;
                }

                if (sprite.left >= probeX0 && sprite.right <= probeX1 && sprite.top >= probeY0 && sprite.bottom <= probeY1) {
                    return sprite;
                }
            }
        }

        return null;
    }

    public final boolean handlePress() {
        // Returns false only while the display is blocked; every other path reports the press as
        // handled.
        if (displayBlocked) {
            return false;
        }

        // While a script runs, key mask 2 advances it instead of moving anything.
        if (ScriptRunner.isRunning() && GameCanvas.keyMask == 2) {
            ScriptRunner.runScript(1);
            GameCanvas.dropExpired();
            return true;
        }

        if (screen == -1) {
            if (cursorMode == 2 && DrawUtil.readDirection()) {
                cyclePlacement(DrawUtil.dirX);
            }

            if (cursorMode == 1 && DrawUtil.readDirection()) {
                // A carried block moves one cell per press; otherwise the cursor steps off its
                // block, one cell left or up, or by its width or height right or down, so cursorX
                // 5 with width 2 moves to 7.
                if (selectedPage != null) {
                    cursorX += DrawUtil.dirX;
                    cursorY += DrawUtil.dirY;
                } else if (DrawUtil.dirX == -1) {
                    // Only one axis moves per press, checked left, up, right, down, and the range
                    // 1 to size - 1 - cursor size keeps it off the border cells.
                    cursorX = DrawUtil.clamp(1, cursorX - 1, mapWidth - 1 - cursorW);
                } else if (DrawUtil.dirY == -1) {
                    cursorY = DrawUtil.clamp(1, cursorY - 1, mapHeight - 1 - cursorH);
                } else if (DrawUtil.dirX == 1) {
                    cursorX = DrawUtil.clamp(1, cursorX + cursorW, mapWidth - 1 - cursorW);
                } else if (DrawUtil.dirY == 1) {
                    cursorY = DrawUtil.clamp(1, cursorY + cursorH, mapHeight - 1 - cursorH);
                }

                // Re-snaps the cursor to a placement it lands on and clamps it again.
                clampCursor();
                GameCanvas.restartBlink();
            }

            // Refreshes the soft keys for the new cursor position.
            applyKeyMask();
        }

        // In player control the press also makes the player interact.
        if ((screen != -1 || cursorMode == 0) && player != null && focusSprite == player && !displayBlocked) {
            player.interact();
        }

        return true;
    }

    public final boolean handleKey(int keyCode) {
        GameCanvas.restartBlink();
        if (state == 1) {
            return false;
        }

        // Key 18 saves the level and the game before opening menu 121.
        if (keyCode == 18) {
            saveLevel();
            saveGame();
            new MenuScreen(121);
            DemoManager.haltTiming();
            return true;
        }

        // Key 19 skips: on the map it runs script 2 and stops sounds, in a story it ends the
        // current banner line.
        if (keyCode == 19) {
            if (state != 2 && state != 3) {
                ScriptRunner.runScript(2);
                SoundPlayer.stopAll();
            } else {
                statusElapsed = 9999;
            }

            return true;
        }

        // On the home map each cursor mode takes its own key handler, and its answer is final.
        if (screen == -1) {
            if (cursorMode == 0) {
                return handleOverworldKey(keyCode);
            }

            if (cursorMode == 1) {
                return handleEditKey(keyCode);
            }

            if (cursorMode == 2) {
                return handlePlacementKey(keyCode);
            }
        }

        // Code 3584 confirms the all-done alert; with no coins the game is wiped and the title
        // screen returns, otherwise a new player starts at door 0 of screen 1.
        if (keyCode == 3584) {
            saveAndClose();
            if (coins == 0) {
                AppLoader.writeRecord(170, null);
                resetGameState();
                enterScreen(0, true);
                new MenuScreen(120);
                GameCanvas.playSound(0);
            } else {
                player = Sprite.newPlayer();
                enterAtDoor(1, 0, 0);
            }

            dialogScreen = -1;
        }

        if (keyCode == 80) {
            // Starts the intro toward screen 1 at marker 1 + 20 * variant; variant 2 gives 256 |
            // 41, so startGroup 1 and startIndex 41.
            setEntry(256 | 1 + 20 * variant);
            return true;
        } else {
            return false;
        }
    }

    private static boolean handleOverworldKey(int var0) {
        // Key 14 clears the status text and opens menu 124.
        if (var0 == 14) {
            statusLines = null;
            new MenuScreen(124);
            return true;
        }

        if (var0 == 65) {
            // Key 65 starts the cell cursor at the camera aim point.
            startCursorAtScroll();
            return true;
        }

        if (var0 == 66) {
            // Key 66 browses placements starting from the one nearest the aim point.
            selectNearestPlacement();
            return true;
        }

        if (var0 == 67) {
            return true;
        }

        if (var0 == 79) {
            // Key 79 starts the intro toward marker 1 of screen 1.
            setEntry(257);
            return true;
        }

        return false;
    }

    private static boolean handleEditKey(int var0) {
        if (var0 == 5) {
            // Back while carrying drops the block at its old spot, since its x and y are
            // unchanged, and recomputes the cells around it; without a block it opens menu 124.
            if (selectedPage != null) {
                Placement var2 = selectedPage;
                selectedPage = null;
                rebuildLayout();
                updateWallBits(var2.x - 1, var2.y - 1, var2.width + 2, var2.height + 2);
                clampCursor();
            } else {
                new MenuScreen(124);
            }

            return true;
        }

        int var1;
        Placement var3;
        // Put down: refused when another placement overlaps the cursor area; a new block is
        // registered, and a block two cells left or right on the same row passes on its kind.
        if (var0 == 11 && selectedPage != null) {
            if (findPlacementIn(cursorX, cursorY, selectedPage.width, selectedPage.height) != null) {
                return true;
            }

            selectedPage.setPosition(cursorX, cursorY);
            if (!pageList.contains(selectedPage)) {
                registerPlacement(selectedPage);
            }

            if ((var3 = findAdjacent(cursorX, cursorY)) != null) {
                selectedPage.kind = var3.kind;
            }

            var1 = selectedPage.kind;
            // The block is released before sorting so it is part of the stamped layout, and its
            // kind then spreads along its row.
            selectedPage = null;
            sortPlacements();
            setPlacementKind(var1);
            rebuildLayout();
            refreshCursor();
            return true;
        }

        // Picks up the placement under the cursor, which then disappears from the stamped cells.
        if (var0 == 23 && (selectedPage = findPlacementAt(cursorX, cursorY)) != null) {
            rebuildLayout();
            refreshCursor();
            return true;
        }

        if (var0 == 21) {
            // Opening a cell costs 2 of the budget in recountOpen, so at least 2 must be left.
            if (steps - score < 2) {
                MenuItem.createSimple(Strings.get(21), Strings.get(141));
            } else {
                // Writes 0 and lets refreshCursor recompute the wall bits of it and its
                // neighbours.
                cells[cursorY * mapWidth + cursorX] = 0;
                refreshCursor();
            }

            return true;
        }

        if (var0 == 22) {
            // Clearing a cell while carrying asks for confirmation with code 2816 and reports the
            // key as not handled.
            if (selectedPage != null) {
                MenuItem.createPlain(Strings.get(376), Strings.get(377), 2816);
                return false;
            }

            cells[cursorY * mapWidth + cursorX] = -1;
            refreshCursor();
            return true;
        }

        if (var0 == 2819) {
            // Deletes the carried block; a linked sprite goes back to the item list.
            if (selectedPage != null) {
                if (pageList.indexOf(selectedPage) != -1) {
                    pageList.removeElement(selectedPage);
                    if (selectedPage.link != null) {
                        selectedPage.link.unlink();
                        itemList.append(selectedPage.link);
                    }
                }

                selectedPage = null;
                clampCursor();
                refreshCursor();
            }

            return true;
        }

        if (var0 == 17) {
            new MenuScreen(125);
            return true;
        }

        if (var0 == 69) {
            // A new block costs 10 of the budget; it is created at -1, -1 and is not in the list
            // until it is put down.
            if (steps - score < 10) {
                MenuItem.createSimple(Strings.get(60), Strings.get(141));
                return true;
            }

            selectedPage = new Placement(-1, -1, 0);
            clampCursor();
            GameCanvas.flushDeferred();
            return true;
        }

        if (var0 == 71) {
            // Leaving the edit cursor drops helper sprites back onto the map before control
            // returns to the player.
            refreshHelpers();
            cursorMode = 0;
            return true;
        }

        if (var0 == 70) {
            // Asks for confirmation with code 3072; code 3075 then rebuilds the default home map.
            MenuItem.createPlain(Strings.get(61), Strings.get(379), 3072);
            return false;
        }

        if (var0 == 3075) {
            buildLevel();
            return true;
        }

        if (var0 == 3076) {
            lastVisited.show();
        }

        return false;
    }

    private static boolean handlePlacementKey(int var0) {
        if (var0 == 5) {
            cursorMode = 0;
            return true;
        }

        Placement var1;
        if (var0 == 9) {
            new MenuScreen(126);
            return true;
        }

        // Key 97 is consumed with no action.
        if (var0 == 97) {
            return true;
        }

        if (var0 == 96) {
            // Asks to confirm detaching the sprite, naming it in the message; code 3331 then does
            // it.
            String var2 = Strings.format(381, new String[]{selectedPlacement().link.getLabel()});
            MenuItem.createPlain(Strings.get(380), var2, 3328);
            return false;
        }

        if (var0 == 3331) {
            // The detached sprite returns to the item list and the block stays empty.
            if ((var1 = findPlacementAt(cursorX, cursorY)) != null) {
                if (var1.link != null) {
                    var1.link.unlink();
                    itemList.append(var1.link);
                    var1.link = null;
                }

                rebuildLayout();
            }

            return true;
        }

        if (var0 == 3332) {
            lastVisited.show();
        }

        return false;
    }

    public final boolean applyKeyMask() {
        // Builds a soft-key bit mask from the state, the running script, the screen and the cursor
        // mode, and sends it through sendKey.
        int keyMask = 0;
        cursorInvalid = false;
        if (state == 1) {
            keyMask = 0;
        } else if (!ScriptRunner.isRunning() && state != 2 && state != 3) {
            if (screen == -1) {
                if (cursorMode == 0) {
                    if (Sprite.pendingSprite == null && (Sprite.heldSprite == null || Sprite.heldSprite != player)) {
                        keyMask = 278528;
                    }
                } else if (cursorMode == 1) {
                    if (selectedPage != null) {
                        // A carried block is refused on locked cells or over another block, and
                        // marked invalid; its own spot and a free spot give different masks.
                        if (isBitmapBlocked(cursorX, cursorY, cursorW, cursorH)) {
                            keyMask = 32;
                            cursorInvalid = true;
                        } else if (selectedPage.x == cursorX && selectedPage.y == cursorY) {
                            keyMask = 4194336;
                        } else if (isCursorFree()) {
                            keyMask = 2080;
                        } else {
                            keyMask = 32;
                            cursorInvalid = true;
                        }
                    } else {
                        // Without a block the choice follows the cell value: locked, empty (-1),
                        // open 0 to 15, border 16 to 19 or placement 20 to 25; values outside
                        // these leave 0.
                        byte cell = cells[cursorY * mapWidth + cursorX];
                        if (isBitmapBlocked(cursorX, cursorY, 1, 1)) {
                            keyMask = 131072;
                            cursorInvalid = true;
                        } else if (cell == -1) {
                            keyMask = 2228224;
                        } else if (cell <= 15) {
                            keyMask = 4325376;
                        } else if (cell <= 19) {
                            keyMask = 131072;
                        } else if (cell <= 25) {
                            keyMask = 8519680;
                        }
                    }
                } else if (cursorMode == 2) {
                    // A block linked to a key-14 sprite gets a restricted mask while coins are
                    // below 3.
                    if (selectedKind() == 14 && coins < 3) {
                        keyMask = 32;
                    } else {
                        keyMask = 544;
                    }
                }
            } else if (focusSprite == player && Sprite.pendingSprite == null && (Sprite.heldSprite == null || Sprite.heldSprite != player)) {
                keyMask = 262144;
            } else {
                keyMask = 0;
            }
        } else {
            // The intro is checked first for an empty mask; running scripts and the story states
            // get this mask instead.
            keyMask = 524288;
        }

        sendKey(keyMask);
        return true;
    }

    private static void drawStripe(Graphics var0, int var1, int var2) {
        int var3;
        // A stripe record has 7 entries: [0] reference height, [1] parallax divisor, [2] top fill
        // colour, [3] bottom fill colour, [4] vertical position, [5] image, [6] extra gap; an
        // image of 0 or less means no stripe.
        if ((var3 = Tables.layoutData[var2 + 5]) <= 0) {
            return;
        }

        int var4 = Graphics.imageHeight(var3);
        int var5 = Tables.layoutData[var2 + 4];
        int var6 = Tables.layoutData[var2 + 0];
        int var7;
        // Position -1 puts the image at the bottom; otherwise y = (320 - h) * v / (ref - h), so
        // image height 40, ref 200 and v 80 give 280 * 80 / 160 = 140.
        if (var5 == -1) {
            var7 = 320 - var4;
        } else {
            var7 = (320 - var4) * var5 / (var6 - var4);
        }

        int var8;
        // A colour other than -1 fills everything above the image.
        if ((var8 = Tables.layoutData[var2 + 2]) != -1) {
            var0.color = var8;
            var0.fillRect(0, 0, 240, var7 - 0);
        }

        int var9 = Graphics.imageWidth(var3) + Tables.layoutData[var2 + 6];

        // Tiles horizontally from -(offset / divisor % step); offset 100, divisor 2 and step 64
        // start the first copy at -50.
        for(int var10 = 0 - var1 / Tables.layoutData[var2 + 1] % var9; var10 < 240; var10 += var9) {
            var0.drawImage(var3, var10, var7, 20);
        }

        int var11;
        int var12;
        // A colour other than -1 fills below the image when space is left.
        if ((var11 = Tables.layoutData[var2 + 3]) != -1 && (var12 = var7 + var4) < 320) {
            var0.color = var11;
            var0.fillRect(0, var12, 240, 320 - var12);
        }

    }

    private static void drawSky(Graphics var0, int var1) {
        // With no style, or a first stripe without an image, the sky is one colour from entry 21
        // of the style, or black.
        if (styleIndex < 0 || Tables.layoutData[styleIndex + 5] == 0) {
            var0.color = styleIndex >= 0 ? Tables.layoutData[styleIndex + 21] : 0;
            var0.fillRect(0, 0, 240, 320);
            return;
        }

        clipToScreen(var0);
        // The three stripes are drawn in order, so later ones cover earlier ones.
        drawStripe(var0, var1, styleIndex + 0);
        drawStripe(var0, var1, styleIndex + 7);
        drawStripe(var0, var1, styleIndex + 14);
    }

    public static int showStatus(String text, boolean centered) {
        // Every call clears the old text and timers first, so null just hides the status and
        // returns -1.
        statusCentered = centered;
        statusLines = null;
        statusTimer = 0;
        statusElapsed = 0;
        if (text == null) {
            return -1;
        } else {
            if (centered) {
                // Centred text wraps at 216 pixels in font 0, with statusPad added per line to its
                // height.
                statusLines = DrawUtil.wrapText(text, 0, 216);
                statusWidth = DrawUtil.maxWidth;
                statusHeight = DrawUtil.totalHeight + statusLines.length * statusPad;
            } else {
                // Framed text wraps inside a frame whose border takes two row heights of style 3.
                int frameMargin = DrawUtil.getRowHeight(3) * 2;
                statusLines = DrawUtil.wrapText(text, 1, 216 - frameMargin);
                statusWidth = DrawUtil.maxWidth + frameMargin;
                statusHeight = DrawUtil.totalHeight + frameMargin;
                // The box goes near the bottom while the followed point is in the upper part of
                // the screen, and near the top otherwise.
                if (viewTargetY - camY < 213) {
                    statusY = 320 - statusHeight - 35;
                } else {
                    statusY = 35;
                }
            }

            // The text lasts its length plus 5 ticks, so 20 characters last 25 ticks; callers get
            // the same value back.
            statusTimer = text.length() + 5;
            return statusTimer;
        }
    }

    private static void drawStatus(Graphics var0) {
        if (statusLines == null) {
            return;
        }

        int var1;
        int var2;
        int var3;
        int var4;
        if (statusCentered) {
            // Centred text is centred vertically and revealed by elapsed ticks; framed text shows
            // whole, with the 99999 budget.
            var1 = (320 - statusHeight) / 2 + statusPad / 2;
            var2 = GameCanvas.lineHeight + statusPad;
            var3 = 0;
            var0.textStyle = 0;
            var4 = statusElapsed;
        } else {
            int var5 = (240 - statusWidth) / 2;
            int var6 = statusY;
            DrawUtil.resetClip(var0);
            DrawUtil.drawFrame(var0, var5, var6, statusWidth, statusHeight, 3);
            var1 = var6 + DrawUtil.getRowHeight(3);
            var2 = GameCanvas.fontHeight;
            var3 = 1;
            var0.textStyle = 2;
            var4 = 99999;
        }

        var0.setFont(var3);
        int var7 = var1 + Graphics.getLineGap(var3);

        // centered text is revealed one character per tick
        for(int var8 = 0; var8 < statusLines.length && var4 > 0; ++var8) {
            // Each line is centred horizontally on its own width.
            int var9 = (240 - Graphics.stringWidth(var3, statusLines[var8])) / 2;
            int var10 = statusLines[var8].length();
            var0.drawSubstring(statusLines[var8], 0, Math.min(var4, var10), var9, var7, 20);
            // Lines use up the reveal budget in order: with 12 and lines of 8 and 10 characters,
            // the first shows whole, the second shows 4 and the loop stops.
            var4 -= var10;
            var7 += var2;
        }
    }

    private static Placement addPlacement(int var0, int var1, int var2) {
        // The block is registered straight away; addPlacement skips the carry step used by the
        // edit cursor.
        Placement var3 = new Placement(var0, var1, var2);
        registerPlacement(var3);
        return var3;
    }

    private static void registerPlacement(Placement var0) {
        int var1 = var0.x;
        int var2 = var0.y;
        int var3 = var0.width;
        int var4 = var0.height;
        // Clears the area first, dropping any placement that overlaps it, then stamps and
        // recomputes the ring of cells around the block.
        setArea(var1, var2, var3, var4, true);
        pageList.addElement(var0);
        rebuildLayout();
        updateWallBits(var1 - 1, var2 - 1, var3 + 2, var4 + 2);
    }

    private static void refreshCursor() {
        // Recomputes the bits of the cursor block and a one-cell ring around it, then the build
        // cost.
        updateWallBits(cursorX - 1, cursorY - 1, cursorW + 2, cursorH + 2);
        recountOpen();
    }

    private static void updateWallBits(int var0, int var1, int var2, int var3) {
        // The region is cut to the map; each open cell (0 to 15) in it gets a new 4-bit value of
        // its neighbours.
        int var4 = Math.max(var0, 0);
        int var5 = Math.min(var0 + var2, mapWidth);
        int var6 = Math.max(var1, 0);
        int var7 = Math.min(var1 + var3, mapHeight);

        for(var0 = var4; var0 < var5; ++var0) {
            for(var1 = var6; var1 < var7; ++var1) {
                int var8;
                byte var9;
                if ((var9 = cells[(var8 = var1 * mapWidth + var0)]) >= 0 && var9 < 16) {
                    int var10 = 0;
                    // Bit 1 is an open cell above, bit 4 an open cell below; only values 0 to 15
                    // count for these.
                    if (var1 > 1 && cells[var8 - mapWidth] >= 0 && cells[var8 - mapWidth] <= 15) {
                        var10 = 1;
                    }

                    // Bit 2 is a non-negative cell to the right, bit 8 one to the left, so borders
                    // and placement cells also count; a cell with open cells above and to the
                    // right gets 1 | 2 = 3.
                    if (var0 < mapWidth - 2 && cells[var8 + 1] >= 0) {
                        var10 |= 2;
                    }

                    if (var1 < mapHeight - 2 && cells[var8 + mapWidth] >= 0 && cells[var8 + mapWidth] <= 15) {
                        var10 |= 4;
                    }

                    if (var0 > 1 && cells[var8 - 1] >= 0) {
                        var10 |= 8;
                    }

                    cells[var8] = (byte)var10;
                }
            }
        }

    }

    private static void rebuildLayout() {
        // Sorts the blocks, moves their sprites, wipes old stamps (values above 19), then stamps
        // each block except the carried one.
        sortPlacements();
        refreshSprites();

        int var0;
        for(var0 = 0; var0 < mapWidth * mapHeight; ++var0) {
            if (cells[var0] > 19) {
                cellColors[var0] = -1;
                cells[var0] = -1;
            }
        }

        int var12;
        // The list is walked backwards, so where blocks overlap the one earlier in the list is
        // stamped last.
        for(var0 = pageList.size() - 1; var0 >= 0; --var0) {
            Placement var11;
            if ((var11 = (Placement)pageList.elementAt(var0)) != selectedPage) {
                int var2 = var11.x;
                int var3 = var11.y;
                int var4 = var2 + var11.width - 1;
                int var5 = var3 + var11.height - 1;

                for(int var6 = var2; var6 <= var4; ++var6) {
                    for(int var7 = var3; var7 <= var5; ++var7) {
                        // Corner and edge codes: 20 top-left, 21 top-right, 22 bottom-left, 23
                        // bottom-right, 24 inner top, 25 inner bottom; a 2 by 2 block becomes 20,
                        // 21, 22, 23.
                        int var8 = 20;
                        if (var6 == var2) {
                            if (var7 == var3) {
                                var8 = 20;
                            } else if (var7 == var5) {
                                var8 = 22;
                            }
                        } else if (var6 == var4) {
                            if (var7 == var3) {
                                var8 = 21;
                            } else if (var7 == var5) {
                                var8 = 23;
                            }
                        } else if (var7 == var3) {
                            var8 = 24;
                        } else if (var7 == var5) {
                            var8 = 25;
                        }

                        var12 = var7 * mapWidth + var6;
                        cells[var12] = (byte)var8;
                        cellColors[var12] = (byte)var11.kind;
                    }
                }
            }
        }

        // Joins side-by-side blocks: where a top-left 20 follows a top-right 21 both become 24,
        // and a bottom-left 22 after a bottom-right 23 both become 25.
        var0 = mapWidth * mapHeight - 1;

        for(int var9 = 2; var9 < var0; ++var9) {
            // The first column is skipped so the cell to the left is always on the same row.
            if (var9 % mapWidth != 0) {
                byte var10;
                if ((var10 = cells[var9]) == 20) {
                    if (cells[var9 - 1] == 21) {
                        cells[var9 - 1] = 24;
                        cells[var9] = 24;
                    }
                } else if (var10 == 22 && cells[var9 - 1] == 23) {
                    cells[var9 - 1] = 25;
                    cells[var9] = 25;
                }
            }
        }

    }

    private static boolean setArea(int var0, int var1, int var2, int var3, boolean var4) {
        int var5;
        // With clear set, overlapping blocks are removed and the cells are set to -1; without it,
        // any overlap or any cell other than -1 returns false.
        for(var5 = pageList.size() - 1; var5 >= 0; --var5) {
            if (overlaps((Placement)pageList.elementAt(var5), var0, var1, var2, var3)) {
                if (!var4) {
                    return false;
                }

                pageList.removeElementAt(var5);
            }
        }

        for(var5 = var0; var5 < var0 + var2; ++var5) {
            for(int var7 = var1; var7 < var1 + var3; ++var7) {
                int var8 = var7 * mapWidth + var5;
                if (var4) {
                    cells[var8] = -1;
                } else if (cells[var8] != -1) {
                    return false;
                }
            }
        }

        if (var4) {
            // After clearing, the wall bits of the surrounding region are recomputed.
            updateWallBits(var0 - 2, var1 + 2, var2 + 4, var3 + 4);
        }

        return true;
    }

    private static boolean overlaps(Placement var0, int var1, int var2, int var3, int var4) {
        // Edges are half-open: a block at x 4 with width 2 covers 4 and 5, so a rectangle starting
        // at x 6 does not overlap.
        if (var0.x >= var1 + var3) {
            return false;
        } else if (var0.y >= var2 + var4) {
            return false;
        } else if (var0.x + var0.width <= var1) {
            return false;
        } else {
            return var0.y + var0.height > var2;
        }
    }

    private static void clampCursor() {
        Placement var1;
        if (selectedPage != null) {
            // A carried block is always 2 by 2 cells.
            cursorW = 2;
            cursorH = 2;
        } else {
            cursorW = cursorH = 1;
            if (cells[cursorY * mapWidth + cursorX] >= 15 && (var1 = findPlacementAt(cursorX, cursorY)) != null) {
                // A cell from 15 upward may belong to a placement; when one is under the cursor,
                // the cursor snaps to cover the whole block.
                cursorX = var1.x;
                cursorY = var1.y;
                cursorW = var1.width;
                cursorH = var1.height;
            }
        }

        // Keeps the block inside the border: on a 32-wide map a 2-wide cursor stays between 1 and
        // 29.
        cursorX = DrawUtil.clamp(1, cursorX, mapWidth - 1 - cursorW);
        cursorY = DrawUtil.clamp(1, cursorY, mapHeight - 1 - cursorH);
    }

    public static void drawQuad(Graphics var0, int var1, int var2, int var3, int var4) {
        // Draws a 2 by 2 block from its four corner codes at 48-pixel steps.
        drawCellGlyphs(var0, var1, var2, 20, var3, var4);
        drawCellGlyphs(var0, var1 + 48, var2, 21, var3, var4);
        drawCellGlyphs(var0, var1, var2 + 48, 22, var3, var4);
        drawCellGlyphs(var0, var1 + 48, var2 + 48, 23, var3, var4);
    }

    private static void paintCursor(Graphics var0, boolean var1) {
        // Cursor cells are turned into screen pixels at a fixed 48 pixels per cell.
        int var2 = cursorX * 48 - camX;
        int var3 = cursorY * 48 - camY;
        int var4;
        int var5;
        if (selectedPage != null) {
            // The carried block is drawn with both tile bases, like a stamped block over its
            // floor.
            drawQuad(var0, var2, var3, tileB, selectedPage.kind);
            drawQuad(var0, var2, var3, tileA, selectedPage.kind);
        }

        // The corner marks sit 6 pixels outside the block and blink unless the screen is blocked;
        // invalid spots use the images 4 further on.
        if (var1 || GameCanvas.blinkOn) {
            var2 -= 6;
            var3 -= 6;
            var4 = cursorW * 48 + 12;
            var5 = cursorH * 48 + 12;
            int var6 = cursorInvalid ? 4 : 0;
            var0.drawImage(1014 + var6, var2, var3, 20);
            var0.drawImage(1015 + var6, var2 + var4, var3, 24);
            var0.drawImage(1016 + var6, var2, var3 + var5, 36);
            var0.drawImage(1017 + var6, var2 + var4, var3 + var5, 40);
        }

    }

    private static Placement findAdjacent(int var0, int var1) {
        if (pageList != null) {
            for(int var2 = pageList.size() - 1; var2 >= 0; --var2) {
                Placement var3;
                // Finds a block on the same row exactly two cells left or right, the width of a
                // block.
                if ((var3 = (Placement)pageList.elementAt(var2)).y == var1 && (var3.x == var0 - 2 || var3.x == var0 + 2)) {
                    return var3;
                }
            }
        }

        return null;
    }

    private static Placement findPlacementAt(int var0, int var1) {
        return findPlacementIn(var0, var1, 1, 1);
    }

    private static Placement findPlacementIn(int var0, int var1, int var2, int var3) {
        if (pageList != null) {
            for(int var4 = pageList.size() - 1; var4 >= 0; --var4) {
                Placement var5;
                // The carried block is never found; the list is searched from its end, so later
                // blocks win.
                if ((var5 = (Placement)pageList.elementAt(var4)) != selectedPage && overlaps(var5, var0, var1, var2, var3)) {
                    return var5;
                }
            }
        }

        return null;
    }

    private static void startCursorAtScroll() {
        // The cursor starts on the cell under the aim point and grows to cover a block found
        // there.
        cursorX = scrollX / cellSize;
        cursorY = scrollY / cellSize;
        cursorW = 1;
        cursorH = 1;
        Placement var0;
        if ((var0 = findPlacementAt(cursorX, cursorY)) != null) {
            cursorX = var0.x;
            cursorY = var0.y;
            cursorW = var0.width;
            cursorH = var0.height;
        }

        cursorMode = 1;
        clampCursor();
    }

    private static void drawCellGlyphs(Graphics var0, int var1, int var2, int var3, int var4, int var5) {
        // A cell is drawn as four half-size quarters, top-left, top-right, bottom-left,
        // bottom-right; cornerIndices gives each quarter's image offset, and negatives are
        // skipped.
        byte[] var6 = Tables.cornerIndices[var3];
        int var7 = cellSize / 2;
        int var8 = 0;

        for(int var9 = var2; var9 < var2 + cellSize; var9 += var7) {
            for(int var10 = var1; var10 < var1 + cellSize; var10 += var7) {
                // Placement codes drawn with tileB use one colour image per quarter, 1153 + kind -
                // 1; kind 0 draws nothing.
                if (var3 >= 20 && var4 == tileB) {
                    if (var5 != 0) {
                        var0.drawImage(1153 + var5 - 1, var10, var9, 20);
                    }
                } else {
                    byte var12;
                    if ((var12 = var6[var8]) >= 0) {
                        var0.drawImage(var12 + var4, var10, var9, 20);
                    }
                }

                ++var8;
            }
        }

    }

    private static boolean selectNearestPlacement() {
        long var0 = 2147483647L;

        for(int var2 = pageList.size() - 1; var2 >= 0; --var2) {
            Placement var3 = (Placement)pageList.elementAt(var2);
            // Squared distance from the aim point to each block's centre; the closest wins, and on
            // a tie the block later in the list is kept.
            long var4 = (long)(var3.x * cellSize + var3.width * cellSize / 2 - scrollX);
            long var6 = (long)(var3.y * cellSize + var3.height * cellSize / 2 - scrollY);
            long var8;
            if ((var8 = var4 * var4 + var6 * var6) < var0) {
                cursorX = var3.x;
                cursorY = var3.y;
                cursorW = var3.width;
                cursorH = var3.height;
                var0 = var8;
            }
        }

        // With no blocks the mode stays unchanged and false is returned.
        if (var0 != 2147483647L) {
            cursorMode = 2;
            clampCursor();
            return true;
        } else {
            return false;
        }
    }

    private static void cyclePlacement(int var0) {
        Placement var1;
        if ((var1 = findPlacementAt(cursorX, cursorY)) == null) {
            return;
        } else {
            int var2 = pageList.indexOf(var1);
            // Steps to the neighbouring block in list order, wrapping at either end; the list is
            // row-major, so left and right move in reading order.
            var2 = DrawUtil.wrapIndex(var2 + var0, pageList.size());
            var1 = (Placement)pageList.elementAt(var2);
            cursorX = var1.x;
            cursorY = var1.y;
            cursorW = var1.width;
            cursorH = var1.height;
            clampCursor();
        }
    }

    private static void sortPlacements() {
        for(int var0 = pageList.size() - 1; var0 >= 1; --var0) {
            Placement var2 = (Placement)pageList.elementAt(var0);
            Placement var1 = var2;
            // Sort key 256 * y + x orders by row then column: row 1 column 3 gives 259, before row
            // 2 column 0 at 512.
            int var4 = 256 * var1.y + var1.x;

            // Each pass moves the largest key among the first var0 + 1 entries to position var0,
            // so the list ends in ascending order.
            for(int var3 = var0 - 1; var3 >= 0; --var3) {
                Placement var5 = (Placement)pageList.elementAt(var3);
                int var6;
                if ((var6 = 256 * var5.y + var5.x) > var4) {
                    var1 = var5;
                    var4 = var6;
                }
            }

            if (var1 != var2) {
                pageList.removeElement(var1);
                pageList.insertElementAt(var1, var0);
            }
        }

    }

    private static void removeMarkedSprites() {
        for(Sprite var0 = (Sprite)mapSprites.next; var0 != mapSprites; var0 = (Sprite)var0.next) {
            // Removes the sprite kinds that blocks carry, 70 to 92 and 14, so refreshSprites can
            // re-insert them at their blocks.
            if (var0.key >= 70 && var0.key <= 92 || var0.key == 14) {
                var0.unlink();
            }
        }

    }

    private static void refreshSprites() {
        removeMarkedSprites();

        for(int var0 = 0; var0 < pageList.size(); ++var0) {
            Placement var1;
            Sprite var2;
            if ((var2 = (var1 = (Placement)pageList.elementAt(var0)).link) != null) {
                // A sprite sits at the horizontal centre and bottom of its 2 by 2 block, raised 5
                // pixels for key 14 and 12 otherwise; block (14, 29) gives x 720 and y 1488 - 12.
                var2.posX = var1.x * 48 + 48;
                var2.posY = var1.y * 48 + 96;
                var2.posY -= var2.key == 14 ? 5 : 12;
                var2.sync();
                mapSprites.insertAfter(var2);
            }
        }

    }

    public static Sprite getSprite(int var0) {
        // Id 30 is the player, which is not in the sprite list.
        if (var0 == 30) {
            return player;
        } else {
            return (Sprite)mapSprites.find(var0);
        }
    }

    public static Sprite selectSprite(int var0) {
        focusSprite = getSprite(var0);
        if (focusSprite != null) {
            // Only the aim point moves, so the view eases over to the new focus.
            setScroll(focusSprite.posX, focusSprite.posY);
        }

        return focusSprite;
    }

    public static void clearAllText() {
        // Clears the status text and every speech text on the map, the player's included.
        showStatus(null, true);

        for(Sprite var0 = (Sprite)mapSprites.next; var0 != mapSprites; var0 = (Sprite)var0.next) {
            var0.setText(null);
        }

        if (player != null) {
            player.setText(null);
        }

    }

    private static void buildBitmap() {
        // Bit i of byte i / 8 marks cell i; cell 19 is bit 3 of byte 2.
        bitmap = new byte[(mapWidth * mapHeight + 7) / 8];

        for(int var0 = 0; var0 < mapWidth * mapHeight; ++var0) {
            int var1 = var0 / 8;
            int var2 = 1 << var0 % 8;
            if (cells[var0] >= 0) {
                bitmap[var1] |= var2;
            }
        }

    }

    private static boolean isBitmapBlocked(int var0, int var1, int var2, int var3) {
        // True when any cell of the rectangle was locked when the bitmap was built.
        for(int var4 = 0; var4 < var3; ++var4) {
            for(int var5 = 0; var5 < var2; ++var5) {
                int var6;
                int var7 = (var6 = (var1 + var4) * mapWidth + (var0 + var5)) / 8;
                int var8 = 1 << var6 % 8;
                if ((bitmap[var7] & var8) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public static int setPlacementKind(int kind) {
        Placement placement;
        if ((placement = findPlacementAt(cursorX, cursorY)) != null) {
            // A negative kind only reports the current one; otherwise the kind spreads to blocks
            // two, four and more cells away on the same row, stopping at the first gap, which
            // relies on the sorted list.
            if (kind >= 0) {
                placement.kind = kind;
                int index = pageList.indexOf(placement);
                int gap = 2;

                Placement neighbour;
                int i;
                for(i = index - 1; i >= 0; --i) {
                    if (placement.y != (neighbour = (Placement)pageList.elementAt(i)).y || placement.x - neighbour.x != gap) {
                        break;
                    }

                    neighbour.kind = kind;
                    gap += 2;
                }

                gap = 2;

                for(i = index + 1; i < pageList.size(); ++i) {
                    if (placement.y != (neighbour = (Placement)pageList.elementAt(i)).y || neighbour.x - placement.x != gap) {
                        break;
                    }

                    neighbour.kind = kind;
                    gap += 2;
                }

                rebuildLayout();
            }

            return placement.kind;
        } else {
            // With no block under the cursor the result is 0.
            return 0;
        }
    }

    public static boolean runEvent(Sprite trigger) {
        int param = trigger.param;
        switch(trigger.mode) {
            case 0:
                // Door trigger: the high byte of its value is the screen and the low byte the
                // door; facing + 1 is packed into bits 8 and up, so facing 1 gives action 512.
                targetScreen = param >> 8;
                targetDoor = param & 255;
                enterAtDoor(targetScreen, targetDoor, 0 | player.facing + 1 << 8);
                return true;
            case 1:
                // Hint trigger: shows text param + 1 when hints are on, and removes itself after
                // its third showing.
                if (GameCanvas.hintsOn && trigger.active) {
                    showStatus(Strings.get(param + 1), false);
                    if (++trigger.counter >= 3) {
                        trigger.unlink();
                    }

                    return true;
                }

                return false;
            case 3:
                // Stage trigger: sets its stage bit once, patching the cells, and is used up.
                param = 1 << param;
                if ((stageMask & param) == 0) {
                    stageMask |= param;
                    applyFlagTiles();
                }

                trigger.unlink();
                return true;
            case 4:
                // Script trigger: runs script |param|; a negative value makes it one-shot.
                ScriptRunner.startScript(Math.abs(param));
                if (param < 0) {
                    trigger.unlink();
                }

                return true;
            case 6:
                // Costs six tokens, shows an effect at the trigger's bottom, then moves the player
                // to door param.
                Sprite.addTokens(-6);
                Sprite.spawnEffect(59, player.posX, trigger.bottom, 798);
                triggerSprite(param);
                return true;
            case 7:
                int script = param >> 8;
                int flag = param & 255;
                // Five tokens spend this trigger. Otherwise the first visit sets the flag and
                // runs the script, and later visits run script + 1.
                if (Sprite.tokens >= 5) {
                    Sprite.tokens -= 5;
                    // The gated sprite is the one after the trigger in the list; it is spawned
                    // first if not active, and the screen's token row is then hidden.
                    Sprite gated = (Sprite)trigger.next;
                    if (!gated.active) {
                        gated.attach(Sprite.spawnAt(gated.posX, gated.posY));
                    }

                    trigger.unlink();
                    ScriptRunner.startScript(script + 2);
                    doneMask &= ~(1L << screen);
                } else if (isFlag(flag)) {
                    ScriptRunner.startScript(script + 1);
                } else {
                    setFlag(flag);
                    ScriptRunner.startScript(script);
                }

                return true;
            default:
                return false;
        }
    }

    private static void paintFade(Graphics var0) {
        int var1;
        int var2;
        int var3;
        int var4;
        // Mode 0 shows the image only in a frame that thins as fadeCur grows: fadeMax 10 and
        // fadeCur 0 give 108-pixel sides and 144-pixel top and bottom bands.
        if (fadeMode == 0) {
            int var5 = fadeMax - fadeCur - 1;
            int var6 = 120 * var5 / fadeMax;
            int var7 = 160 * var5 / fadeMax;
            var0.clipRect(0, 0, 240, var7);
            var0.drawImage(fadeImage, 0, 0, 20);
            var0.clipRect(0, 320 - var7, 240, var7);
            var0.drawImage(fadeImage, 0, 0, 20);
            var1 = 320 - var7 * 2;
            var2 = 240 - var6 * 2;
            var0.clipRect(0, var7, var6, var1);
            var0.drawImage(fadeImage, 0, 0, 20);
            var0.clipRect(240 - var6, var7, var6, var1);
            var0.drawImage(fadeImage, 0, 0, 20);
            var3 = var6 - 1;
            var4 = var7 - 1;
        } else {
            // Other modes show the image in a centred window whose margins grow: fadeCur 5 of 10
            // gives margins 60 and 80 and a 120 by 160 window.
            int var6 = fadeCur;
            var3 = 120 * var6 / fadeMax;
            var4 = 160 * var6 / fadeMax;
            var2 = 240 - var3 * 2;
            var1 = 320 - var4 * 2;
            var0.clipRect(var3, var4, var2, var1);
            var0.drawImage(fadeImage, 0, 0, 20);
        }

        // A three-pixel outline marks the inner edge of what is shown.
        var0.color = 8671083;
        DrawUtil.resetClip(var0);
        var0.drawRect(var3, var4, var2, var1);
        var0.drawRect(var3 - 1, var4 - 1, var2 + 2, var1 + 2);
        var0.drawRect(var3 - 2, var4 - 2, var2 + 4, var1 + 4);
    }

    public static int getEditValue(int var0, int var1) {
        // Reports the cell value at a pixel only inside the editable range: 0 to 15 on the home
        // map, minKind to maxKind elsewhere; otherwise -1.
        int var2 = tileAt(var0, var1);
        if (screen == -1) {
            if (var2 >= 0 && var2 <= 15) {
                return var2;
            }
        } else if (var2 >= minKind && var2 <= maxKind) {
            return var2;
        }

        return -1;
    }

    public static boolean isWalkable(int var0, int var1) {
        int var2;
        // A cell is walkable when it is not empty and its kind has layer-0 shapes.
        return (var2 = tileAt(var0, var1)) >= 0 && selectTiles(0, var2).length > 0;
    }

    public static int tileAt(int var0, int var1) {
        int var2;
        // Turns pixels into a cell index; an index past the array end reads as empty.
        return (var2 = var1 / cellSize * mapWidth + var0 / cellSize) < cells.length ? cells[var2] : -1;
    }

    private static void spawnHelper(Sprite var0) {
        // Only helpers with keys 30 to 38 that are not being held are moved.
        if (var0.key < 30 || var0.key > 38 || var0.isHeld()) {
            return;
        }

        Sprite var1 = (Sprite)mapSprites.find(14);
        // Helpers are dropped at a random spot around the first key-14 sprite (a marker): 144 to
        // the left of it plus 20, plus a random 0 to 151.
        int var2 = 8 | (DrawUtil.nextRandom(2) + 1) << 8;
        var0.placeAt(var1.posX - 144 + 20 + DrawUtil.nextRandom(152), var1.posY - 10, var2);
    }

    private static void refreshHelpers() {
        // Helpers are dropped only on the home map, the player included.
        if (screen != -1) {
            return;
        }

        spawnHelper(player);

        for(Sprite var0 = (Sprite)mapSprites.next; var0 != mapSprites; var0 = (Sprite)var0.next) {
            spawnHelper(var0);
        }

    }

    private static void buildLevel() {
        Placement var2;
        Sprite var3;
        if (pageList != null) {
            // Sprites on existing blocks, except key 14, go back to the item list before the map
            // is cleared.
            for(int var1 = 0; var1 < pageList.size(); ++var1) {
                Sprite var4;
                if ((var4 = (var2 = (Placement)pageList.elementAt(var1)).link) != null && var4.key != 14) {
                    var2.link = null;
                    var4.unlink();
                    itemList.append(var4);
                }
            }
        }

        cells = new byte[mapWidth * mapHeight];
        cellColors = new byte[cells.length];

        int var0;
        for(var0 = 0; var0 < cells.length; ++var0) {
            cells[var0] = -1;
        }

        pageList = new Vector();

        // Borders are coded 16 left, 17 right, 18 top, 19 bottom; the top and bottom rows
        // overwrite the corners.
        for(var0 = 0; var0 < mapHeight; ++var0) {
            cells[var0 * mapWidth + 0] = 16;
            cells[var0 * mapWidth + mapWidth - 1] = 17;
        }

        for(var0 = 0; var0 < mapWidth; ++var0) {
            cells[0 * mapWidth + var0] = 18;
            cells[(mapHeight - 1) * mapWidth + var0] = 19;
        }

        var2 = addPlacement(14, 29, 0);

        // Any key-71 sprite left in the item list is removed, so only the new one linked below
        // exists.
        while((var3 = (Sprite)itemList.find(71)) != null) {
            var3.unlink();
        }

        // Links are set after addPlacement, so the final refreshSprites is what puts these sprites
        // on the map.
        var2.link = Sprite.newSprite(71);
        setUnlocked(71);
        var2 = addPlacement(16, 29, 0);
        var2.link = Sprite.spawnEnd(2, 257, 0, 0, 0);
        // The bitmap is taken after the border and the first two blocks, so only those cells are
        // locked; the blocks added after it stay editable.
        buildBitmap();
        addPlacement(11, 29, 0);
        addPlacement(20, 27, 0);
        addPlacement(22, 27, 0);
        // Opens a few starting cells with value 0; the closing updateWallBits gives every open
        // cell its neighbour bits.
        cells[13 + 30 * mapWidth] = 0;
        cells[18 + 29 * mapWidth] = 0;
        cells[19 + 29 * mapWidth] = 0;
        cells[19 + 28 * mapWidth] = 0;
        refreshSprites();
        recountOpen();
        sortPlacements();
        updateWallBits(0, 0, mapWidth, mapHeight);
    }

    private static int saveSlot() {
        // Screen 0 has no record; the home map uses 168 and screen n uses 168 + n, so screen 1 is
        // 169 and screen 29 is 197.
        if (screen == 0) {
            return -1;
        } else {
            return screen == -1 ? 168 : 169 + (screen - 1);
        }
    }

    public static void saveLevel() {
        int var0;
        if ((var0 = saveSlot()) != -1) {
            try {
                DataOutputStream var1 = DrawUtil.beginWrite();
                // Version byte 0; loadLevel accepts only this value.
                var1.writeByte(0);
                // The home map stores its size, cells, blocks, bitmap with a short length, three
                // bonus bytes and sprites; other screens store their stage bits and sprites.
                if (screen == -1) {
                    var1.writeByte(mapWidth);
                    var1.writeByte(mapHeight);
                    var1.write(cells, 0, mapWidth * mapHeight);
                    var1.writeByte(pageList.size());

                    for(int var2 = 0; var2 < pageList.size(); ++var2) {
                        ((Placement)pageList.elementAt(var2)).write(var1);
                    }

                    var1.writeShort(bitmap.length);
                    var1.write(bitmap);
                    var1.writeByte(bonusA);
                    var1.writeByte(bonusB);
                    var1.writeByte(bonusC);
                    writeSprites(var1, mapSprites);
                } else {
                    var1.writeShort(stageMask);
                    writeSprites(var1, mapSprites);
                }

                // Write errors are caught and ignored, and nothing is reported to the caller.
                DrawUtil.endWrite(var0);
            } catch (Throwable var3) {
            }

        }
    }

    private static boolean loadLevel() {
        int var0;
        if ((var0 = saveSlot()) == -1) {
            return false;
        } else {
            try {
                boolean var1 = false;
                DataInputStream var2;
                // Reads back the same layout saveLevel writes; a missing record or another version
                // leaves the result false.
                if ((var2 = DrawUtil.beginRead(var0)) != null && var2.readByte() == 0) {
                    if (screen == -1) {
                        mapWidth = var2.readByte();
                        mapHeight = var2.readByte();
                        cells = new byte[mapWidth * mapHeight];
                        var2.read(cells);
                        cellColors = new byte[cells.length];
                        pageList = new Vector();

                        byte var3 = var2.readByte();
                        while (pageList.size() < var3) {
                            pageList.addElement(Placement.read(var2));
                        }

                        bitmap = new byte[var2.readShort()];
                        var2.read(bitmap);
                        bonusA = var2.readByte();
                        bonusB = var2.readByte();
                        bonusC = var2.readByte();
                        mapSprites = readSprites(var2);
                        // Stage bits are not stored for the home map; the cells and sprites are
                        // rebuilt from the loaded blocks.
                        stageMask = 0;
                        rebuildLayout();
                    } else {
                        stageMask = var2.readShort();
                        mapSprites = readSprites(var2);
                    }

                    var1 = true;
                }

                DrawUtil.endRead();
                return var1;
            } catch (Throwable var4) {
                // Any read error makes the screen be built fresh by enterScreen.
                return false;
            }
        }
    }

    public static void saveGame() {
        try {
            DataOutputStream var0 = DrawUtil.beginWrite();
            // Record 167 holds global progress; loadGame reads the same fields in the same order.
            var0.writeByte(0);
            var0.writeByte(screen);
            var0.write(levelFlags);
            var0.writeByte(coins);
            var0.writeByte(keys);
            var0.writeByte(worldIndex);
            var0.writeByte(health);
            var0.writeByte(power);
            var0.writeShort(steps);
            var0.writeByte(kills);
            var0.writeInt(unlockBits);
            var0.writeLong(visitedMask);
            var0.writeLong(doneMask);
            ScriptRunner.save(var0);
            var0.writeByte(state);
            var0.writeByte(startGroup);
            var0.writeByte(startIndex);
            if (player != null) {
                player.write(var0);
            } else {
                // A -1 byte where the player would be marks a save with no player.
                var0.write(-1);
            }

            writeSprites(var0, itemList);
            DrawUtil.endWrite(167);
        } catch (Throwable var1) {
        }

    }

    public static boolean hasSavedGame() {
        // A save exists when record 167 can be opened; its contents are not checked.
        DataInputStream var0 = DrawUtil.beginRead(167);
        DrawUtil.endRead();
        return (var0 != null);
    }

    private static boolean loadGame() {
        boolean var0 = false;

        try {
            DataInputStream var1;
            if ((var1 = DrawUtil.beginRead(167)) != null && var1.readByte() == 0) {
                // Fields are read in the order saveGame writes them; the intro position is reset
                // for a later setEntry.
                screen = var1.readByte();
                levelFlags = new byte[15];
                var1.read(levelFlags);
                coins = var1.readByte();
                keys = var1.readByte();
                worldIndex = var1.readByte();
                health = var1.readByte();
                power = var1.readByte();
                steps = var1.readShort();
                kills = var1.readByte();
                unlockBits = var1.readInt();
                visitedMask = var1.readLong();
                doneMask = var1.readLong();
                ScriptRunner.load(var1);
                loadedState = var1.readByte();
                startGroup = var1.readByte();
                startIndex = var1.readByte();
                tickCount = 0;
                introY = 320;
                introStep = 1;
                player = Sprite.read(var1);
                itemList = readSprites(var1);
                // Success needs a player and a saved state other than the opening story, but state
                // takes the loaded value either way.
                if (player != null && loadedState != 2) {
                    var0 = true;
                }

                state = loadedState;
            }

            DrawUtil.endRead();
        } catch (Throwable var2) {
        }

        return var0;
    }

    private static void writeSprites(DataOutputStream var0, ListNode var1) throws Exception {
        // Writes each sprite in list order, then a -1 byte as the end marker.
        for(Sprite var2 = (Sprite)var1.next; var2 != var1; var2 = (Sprite)var2.next) {
            var2.write(var0);
        }

        var0.write(-1);
    }

    private static Sprite readSprites(DataInputStream var0) throws Exception {
        Sprite var1 = new Sprite();

        Sprite var2;
        // Reads sprites until Sprite.read returns null; key-22 sprites are started as they are
        // read.
        while((var2 = Sprite.read(var0)) != null) {
            var1.append(var2);
            if (var2.key == 22) {
                var2.start();
            }
        }

        return var1;
    }

    public static void resetGameState() {
        // Empties the game record and queues the negated ids 168 to 204, covering the level record
        // numbers.
        AppLoader.writeRecord(167, null);

        for(int var0 = 168; var0 <= 204; ++var0) {
            GameCanvas.queueKey(-var0);
        }

        GameCanvas.queueKey(-9999);
        levelFlags = new byte[15];
        coins = 0;
        keys = 0;
        // -1 means no world is open yet; resetSpawns raises it as keys are collected.
        worldIndex = -1;
        // Starting values: 5 health, a budget of 58, and 24 kills, which paintCounters shows as
        // six icons.
        health = 5;
        steps = 58;
        kills = 24;
        unlockBits = 0;
        power = 1;
        visitedMask = 0L;
        // The done mask starts with a fixed set of screen bits.
        doneMask = 80614658056L;
        Sprite.heldSprite = null;
    }

    private static void paintHint(Graphics var0) {
        // A header bar shows only on the home map: mode 0 only when the active value is 124, modes
        // 1 and 2 always.
        if (screen != -1) {
            return;
        }

        int var1;
        int var2;
        switch(cursorMode) {
            case 0:
                if (getActiveValue() == 124) {
                    var1 = 1120;
                    var2 = 108;
                    break;
                }
                return;
            case 1:
                var1 = 1117;
                var2 = 109;
                break;
            case 2:
                var1 = 1118;
                var2 = 111;
                break;
            default:
                return;
        }

        int var3 = GameCanvas.lineHeight;
        // The bar is one line high, with three one-pixel lines under it.
        DrawUtil.fillTiled(var0, var1, 0, 0, 240, var3, 0, 0);
        DrawUtil.resetClip(var0);
        var0.textStyle = 0;
        var0.setFont(0);
        var0.drawString(Strings.get(var2), 120, 0, 17);
        var0.color = 13041831;
        var0.fillRect(0, var3++, 240, 1);
        var0.color = 16737474;
        var0.fillRect(0, var3++, 240, 1);
        var0.color = 0;
        var0.fillRect(0, var3, 240, 1);
    }

    /**
     * Where a hole at home leads, as a setEntry value, or 0 while it is closed: marker 1 to the
     * burrow, marker 1 + 20v to the marker of that id on the last screen of variant v. Script 19
     * (worldIndex 0) opens the burrow and world 1, and scripts 31 to 35 one more world each.
     */
    public static int holeEntry(Sprite var0) {
        // The variant is (param - 1) / 20, so marker 41 is variant 2; only markers with param % 20
        // == 1 on screen 1 count, and only up to worldIndex + 1.
        int var1 = (var0.param - 1) / 20;
        if (screen != 1 || var0.param % 20 != 1 || worldIndex < 0 || var1 > worldIndex + 1) {
            return 0;
        }

        if (var1 == 0) {
            return -254;
        }

        // Walks levelPairs back four entries at a time from the last one until an entry equals the
        // variant; that index / 4 is the screen, so 63 gives screen 15 and marker 41 gives 15 << 8
        // | 41 = 3881.
        int var2 = Tables.levelPairs.length - 1;
        while (Tables.levelPairs[var2] != var1) {
            var2 -= 4;
        }

        return var2 / 4 << 8 | var0.param;
    }

    public static void setEntry(int var0) {
        // The byte cast keeps the screen signed, so -254 gives startGroup -1 and startIndex 2.
        startGroup = (byte)(var0 >> 8);
        startIndex = var0 & 255;
        tickCount = 0;
        introY = 320;
        // Switches to the intro; updateIntro enters the screen once the image has left the top.
        state = 1;
        Sprite.hitTimer = 0;
    }

    private static void applyFlagTiles() {
        if (presets == null) {
            return;
        } else {
            for(int var1 = 0; var1 < presets.length; ++var1) {
                // Each set bit i writes presets[i] as pairs of cell index and value, straight into
                // cells.
                if ((1 << var1 & stageMask) != 0) {
                    short[] var2 = presets[var1];

                    for(int var4 = 0; var4 < var2.length; var4 += 2) {
                        cells[var2[var4]] = (byte)var2[var4 + 1];
                    }
                }
            }

        }
    }

    private static Sprite findSpriteByIndex(int var0) {
        for(Sprite var1 = (Sprite)mapSprites.next; var1 != mapSprites; var1 = (Sprite)var1.next) {
            // Doors are key-50 sprites in mode 5 or 0 whose value has this index in its low byte.
            if (var1.key == 50 && (var1.mode == 5 || var1.mode == 0) && (var1.param & 255) == var0) {
                return var1;
            }
        }

        return null;
    }

    private static void triggerSprite(int var0) {
        // Pulses the player before moving it to the door.
        player.pulse(256);
        activateSprite(var0);
    }

    private static void activateSprite(int var0) {
        Sprite var1;
        if ((var1 = findSpriteByIndex(var0)) != null) {
            // Doors with a value from 0 to 29 use the screen-29 drop when they are at least 5
            // pixels inside the map; otherwise the player is kept 25 pixels from the edges.
            if (var1.param >= 0 && var1.param <= 29) {
                if (screen == 29 && var1.posX >= 5 && var1.posX <= instance.width - 5) {
                    player.placeAt(var1.posX, var1.posY, 517);
                } else {
                    placePlayer(DrawUtil.clamp(25, var1.posX, instance.width - 25), var1.posY);
                }
            } else {
                player.placeAt(var1.posX, var1.posY, 0);
            }

        }
    }

    private static void placePlayer(int var0, int var1) {
        // The clamped placement moves the player only while items remain.
        if (player != null && Sprite.remaining > 0) {
            player.placeAt(var0, var1, 0);
        }

    }

    public static Sprite findSpriteById(int var0) {
        for(Sprite var1 = (Sprite)mapSprites.next; var1 != mapSprites; var1 = (Sprite)var1.next) {
            // Marker sprites have key 14, and their value is the id looked up.
            if (var1.key == 14 && var1.param == var0) {
                return var1;
            }
        }

        return null;
    }

    public static void wakeSprite(int var0) {
        Sprite var1;
        if ((var1 = findSpriteById(var0)) != null) {
            var1.wake();
        }

    }

    public static int selectedKind() {
        Placement var0;
        // Key of the sprite on the block under the cursor, or -1 when there is no block or no
        // sprite.
        return (var0 = findPlacementAt(cursorX, cursorY)) == null || var0.link == null ? -1 : var0.link.key;
    }

    public static int selectedValue() {
        Placement var0;
        // Kind of the block under the cursor, or 0 when there is none.
        return (var0 = findPlacementAt(cursorX, cursorY)) == null ? 0 : var0.kind;
    }

    public static boolean assignSprite(Sprite var0) {
        if (var0 == null) {
            return false;
        } else {
            Placement var1;
            if ((var1 = selectedPlacement()) == null) {
                return false;
            } else {
                // The block's old sprite returns to the item list, and the new one is moved from
                // wherever it was.
                if (var1.link != null) {
                    var1.link.unlink();
                    itemList.append(var1.link);
                }

                var0.unlink();
                var1.link = var0;
                rebuildLayout();
                return true;
            }
        }
    }

    public static int lookupCode(int var0, int var1) {
        // Each key from 70 upward owns three consecutive entries in Tables.idTriples. For example,
        // key 72 with index 1 reads entry (72-70)*3+1 = 7. An index outside the table gives 0.
        int var2 = (var0 - 70) * 3 + var1;
        return var2 >= 0 && var2 < Tables.idTriples.length ? Tables.idTriples[var2] : 0;
    }

    private static Placement selectedPlacement() {
        return findPlacementAt(cursorX, cursorY);
    }

    private static boolean isCursorFree() {
        return findPlacementIn(cursorX, cursorY, cursorW, cursorH) == null;
    }

    public static void addFloater(int var0, int var1, int var2) {
        int[] var3;
        (var3 = new int[6])[0] = 1105;
        var3[1] = var0;
        var3[2] = var1;
        var3[3] = labelX;
        var3[4] = labelY;
        var3[5] = var2;
        floaters.addElement(var3);
    }

    private static void updateFloaters() {
        for(int var0 = floaters.size() - 1; var0 >= 0; --var0) {
            int[] var1 = (int[])floaters.elementAt(var0);
            if (var1[5] > 0) {
                --var1[5];
            } else {
                int var2 = var1[1];
                int var3 = var1[2];
                int var4 = var1[3];
                int var5 = var1[4];
                // Moves 13 pixels a tick on the longer axis and in proportion on the other, at
                // least 1: dx 130 and dy 26 give steps of 13 and 2.
                int var6 = Math.abs(var4 - var2);
                int var7 = Math.abs(var5 - var3);
                int var8;
                int var9;
                if (var6 > var7) {
                    var9 = DrawUtil.approach(var2, var4, 13);
                    var8 = DrawUtil.approach(var3, var5, Math.max(var7 * 13 / var6, 1));
                } else {
                    var8 = DrawUtil.approach(var3, var5, 13);
                    var9 = DrawUtil.approach(var2, var4, Math.max(var6 * 13 / var7, 1));
                }

                var1[1] = var9;
                var1[2] = var8;
                // On arrival the floater is removed and the shown count rises, so the counter
                // updates as each coin lands.
                if (var9 == var4 && var8 == var5) {
                    floaters.removeElementAt(var0);
                    ++Sprite.shownCount;
                }
            }
        }

    }

    private static void paintFloaters(Graphics var0) {
        for(int var1 = floaters.size() - 1; var1 >= 0; --var1) {
            int[] var2 = (int[])floaters.elementAt(var1);
            var0.drawImage(var2[0], var2[1], var2[2], 3);
        }

    }

    private static byte[] selectTiles(int var0, int var1) {
        // Kinds 0 and 2 use the strip shapes and 1 and 3 the cell shapes, both on layer 0 only;
        // kind 8 uses the icon shape on layer 0, kind 9 on any layer; others have no shapes.
        switch(tileKinds[var1]) {
            case 0:
            case 2:
                if (var0 == 0) {
                    return Tables.stripRects;
                }
                break;
            case 1:
            case 3:
                if (var0 == 0) {
                    return Tables.cellRects;
                }
                break;
            case 8:
                if (var0 == 0) {
                    return Tables.iconRect;
                }
                break;
            case 9:
                return Tables.iconRect;
            default:
                break;
        }

        return LookupTable.EMPTY;
    }

    private static void resetSpawns() {
        // While a script runs the entrances are left as they are.
        if (ScriptRunner.isRunning()) {
            return;
        }

        Sprite var0;
        for(var0 = (Sprite)mapSprites.next; var0 != mapSprites; var0 = (Sprite)var0.next) {
            // Clears keys 41 and 42 and key-50 sprites not in mode 5 before placing new ones.
            if (var0.key >= 41 && var0.key <= 42 || var0.key == 50 && var0.mode != 5) {
                var0.unlink();
            }
        }

        // worldIndex never drops below keys - 1.
        worldIndex = Math.max(worldIndex, keys - 1);
        if (worldIndex == -1) {
            Sprite.spawnFixture(41, 161, 255, 264);
            Sprite.spawnBox(181, 148, 2, 108);
            Sprite.spawnBar(4, 179, 249, 8, 7, -19);
        } else if (coins == keys && coins > worldIndex && (var0 = findSpriteById(1 + (worldIndex + 2) * 20)) != null) {
            Sprite.spawnFixture(41, var0.posX + 10, var0.posY, 264);
            Sprite.spawnBox(var0.posX - 16, var0.posY - 96, 2, 96);
            Sprite.spawnBar(4, var0.posX - 16 - 2, var0.posY - 2, 2, 2, -(31 + worldIndex));
        }
    }

    private static void refreshCoinIcons() {
        if (ScriptRunner.isRunning()) {
            return;
        } else if (keys >= coins || keys >= 5) {
            return;
        }

        for(Sprite var0 = (Sprite)mapSprites.next; var0 != mapSprites; var0 = (Sprite)var0.next) {
            if (var0.key >= 30 && var0.key <= 38) {
                var0.unlink();
            }
        }

        Sprite var1;
        if ((var1 = findSpriteById(2)) == null) {
            return;
        }

        for(int var3 = 0; var3 < Math.min(coins, 5); ++var3) {
            // Up to five icons in a row left of marker 2, starting 48 pixels away and 20 apart:
            // three coins put them at x - 48, x - 68 and x - 88.
            Sprite.spawnFixture(31 + var3, var1.posX - 48 - 20 * var3, var1.posY - 10, 520);
        }

    }

    private static boolean checkPrompts() {
        // Off the home map prompts are marked done at once.
        if (screen != -1) {
            promptShown = true;
        }

        if (promptShown) {
            return false;
        } else if (ScriptRunner.isRunning()) {
            return true;
        } else if (keys < Math.min(5, coins)) {
            // Missing keys come first: script 20 for the first one, 36 + keys after that, so one
            // key runs script 37.
            ScriptRunner.startScript(keys == 0 ? 20 : 36 + keys);
            return true;
        } else {
            // With helper 32 or 33 on the map, each unlocked item starts its script once, flags 9
            // to 14 marking those already shown.
            if (getSprite(32) != null) {
                if (isUnlocked(99) && !isFlag(9)) {
                    ScriptRunner.startScript(41);
                    return true;
                }

                if (isUnlocked(93) && !isFlag(10)) {
                    ScriptRunner.startScript(42);
                    return true;
                }

                if (isUnlocked(99) && isUnlocked(93) && !isFlag(11)) {
                    ScriptRunner.startScript(43);
                    return true;
                }
            }

            if (getSprite(33) != null) {
                if (isUnlocked(96) && !isFlag(12)) {
                    ScriptRunner.startScript(44);
                    return true;
                }

                if (isUnlocked(98) && !isFlag(13)) {
                    ScriptRunner.startScript(45);
                    return true;
                }

                if (isUnlocked(97) && !isFlag(14)) {
                    ScriptRunner.startScript(46);
                    return true;
                }
            }

            // With nothing left to show, prompts stop and the camera returns to the player.
            promptShown = true;
            selectSprite(30);
            return false;
        }
    }

    private static void recountOpen() {
        score = 0;

        for(int var0 = cells.length - 1; var0 >= 0; --var0) {
            byte var1;
            // Each open cell (0 to 15) costs 2 and each block 10: five open cells and three blocks
            // cost 40.
            if ((var1 = cells[var0]) >= 0 && var1 <= 15) {
                score += 2;
            }
        }

        score += pageList.size() * 10;
    }

    public static void setUnlocked(int var0) {
        if (var0 >= 70 && var0 <= 99) {
            // Keys 70 to 99 map to bits 0 to 29; key 72 sets bit 2, and keys outside the range are
            // ignored.
            unlockBits |= 1 << var0 - 70;
        }

    }

    public static boolean isUnlocked(int var0) {
        return var0 >= 70 && var0 <= 99 && (unlockBits & 1 << var0 - 70) != 0;
    }

    public static void startStory(int var0) {
        // The opening story uses screen 2 and text 256 as backdrop, the ending story screen 19 and
        // text 364.
        state = var0;
        if (state == 2) {
            enterScreen(2, true);
            bannerTable = 256;
        } else {
            enterScreen(19, true);
            bannerTable = 364;
        }

        // screen is set to -2 after the backdrop loads, so the story state is not saved as a
        // level.
        screen = -2;
        bannerY = 160;
        // Curtains start closed and open to 80, leaving the band from 80 to 240 for the lines.
        bannerTarget = 80;
        showBanner(0);
    }

    private static boolean showBanner(int var0) {
        bannerIndex = var0;
        String[] var1 = DrawUtil.splitText(Strings.get(bannerTable));
        // The banner table is split into lines. Going past the last line returns false, and
        // updateStory then closes the curtains.
        if (var0 >= var1.length) {
            return false;
        } else {
            statusTimer = var1[var0].length() + 5;
            statusElapsed = 0;
            showStatus(var1[var0], true);
            return true;
        }
    }

    public static void checkFinish(boolean var0) {
        int var1;
        // Acts when coins are shown or banked, tens of balance counting as one, or when forced; in
        // demo mode the demo ends once coins reach the play limit.
        if ((var1 = Sprite.shownCount + Sprite.balance / 10) > 0 || var0) {
            if (DemoManager.demoEnabled) {
                if (DemoManager.usePlayLimit && coins >= DemoManager.playLimit) {
                    DemoManager.endDemo();
                    return;
                }
            } else {
                MenuItem.createSpacer();
            }
        }
    }
}
