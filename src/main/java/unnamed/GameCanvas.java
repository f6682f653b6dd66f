package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import vallevel.Framework;

public final class GameCanvas extends InputHandler {
    private static int keySequence; // typed key sequence, 4 bits per key
    public static long lastUpdate; // time of last key press (ms)
    public static long nextTick; // next tick time (ms)
    public static boolean tickDue; // tick due flag
    public static long gameStart; // timing start (ms)
    public static int elapsedMs; // elapsed ms since start
    public static boolean blinkOn; // blink phase
    public static int lastKey; // last key pressed
    public static int keyCode; // last key code
    public static int keyMask; // mask bit of the last key
    public static int heldKeys; // held keys bitmask
    public static int padding; // vertical padding
    public static int panelHeight; // layout height
    public static int frameCount; // frame counter
    public static int loadAverage;
    public static Widget display;
    public static MenuPanel scene;
    public static int lineHeight; // font line height
    public static int fontHeight; // font height
    public static boolean cheatsEnabled = false; // cheat mode
    public static int[] pendingKeys = new int[50]; // queued codes
    public static int pendingCount;
    public static boolean showLoading = false; // loading screen
    public static boolean soundEnabled; // when set, music and sound effects are on
    public static boolean hintsOn = true;
    public static boolean started; // initialized flag
    private long lastPoll; // last poll time (ms)
    public static long frameDelta; // time since last key press
    public static boolean hasQueue; // queue enabled
    private static int[] commandQueue; // input command queue
    private static int queueTail2; // queue write index
    private static int queueHead2; // queue read index
    public static long messageExpiry; // message expiry time
    public static String message; // toast message

    /** Initialize canvas overlay state and UI resources. */
    public final void onStart() {
        display = new Widget();
        this.started = false;
        GameScreen.statusLines = null;
        lineHeight = Graphics.fontHeight(0);
        fontHeight = Graphics.fontHeight(1);
        soundEnabled = false;
        applySound();
        // Record 166 gives back only hintsOn (the Hints row); the sound question sets soundEnabled.
        try {
            DataInputStream in = DrawUtil.beginRead(166);
            if (in != null && in.readByte() == 0) {
                in.readBoolean();
                hintsOn = in.readBoolean();
            }
        } catch (Throwable e) {
        }
        DrawUtil.endRead();
        Sprite.reset();
        repeatCount = Integer.MAX_VALUE;
    }

    /** Save game state. */
    public final void onExit() {
        if (GameScreen.player != null) {
            GameScreen.clearAllText();
            GameScreen.saveLevel();
            GameScreen.saveGame();
        }
    }

    /** Queues an image id to preload, or a negated record id to delete, at the next update. */
    public static void queueKey(int key) {
        if (pendingCount >= 50) {
            return;
        }
        pendingKeys[pendingCount++] = key;
    }

    /** Process queued actions and input, and advance frame timing. */
    public final int getKeyDelay(int asyncNum) {
        if (pendingCount != 0) {
            // Drain queued codes
            int code;
            // Drains from the end backwards, so queued codes run last-in first-out; a -9999 entry
            // stops the drain and stays consumed. Positive codes preload that image, others
            // delete the record with their absolute value.
            while (pendingCount > 0 && (code = pendingKeys[--pendingCount]) != -9999) {
                if (code > 0) {
                    Graphics.setMark(code, -1);
                } else {
                    AppLoader.writeRecord(Math.abs(code), null);
                }
            }
            return 0;
        }
        // Polls at most once per 66 ms; earlier calls return at once.
        if (asyncNum - this.lastPoll < 66L) {
            return 0;
        }
        this.lastPoll = asyncNum;

        long now = System.currentTimeMillis();
        frameDelta = now - lastUpdate;
        tickDue = now >= nextTick;
        if (tickDue) {
            // Advances by a fixed 200 ms step rather than from now, so a late frame can leave
            // several ticks due in a row.
            nextTick += 200L;
        }
        padding = 6;
        panelHeight = 320 - padding - MenuPanel.softKeyHeight();
        // Any error in the frame update is swallowed, so frameCount is not advanced for a failed
        // frame.
        try {
            loadAverage = Math.abs(DrawUtil.rng.nextInt());
            if (hasQueue) {
                drainQueue();
            }
            display.updateBusy();
            flushDeferred();
            frameCount++;
        } catch (Throwable e) {
            // ignore frame errors
        }
        // Screens are built on the first polled frame, after the first layout values are set.
        if (!started) {
            // Lazy init for screens on first frame.
            new GameScreen();
            new SplashScreen();
            scene = new MenuPanel();
            MenuScreen menu = new MenuScreen(120);
            menu.dismiss(false);
            MenuItem.createPlain(Strings.get(31), Strings.get(86), 1024);
            started = true;
        }
        return 0;
    }

    /** Handle key press from platform input. */
    public final void onPress(int keyCode) {
        enqueue(0, keyCode);
    }

    /** Handle key release from platform input. */
    public final void onRelease(int keyCode) {
        enqueue(1, keyCode);
    }

    /** Render the current frame. */
    public final void handle(Graphics g) {
        try {
            // While loading, only the centered notice is painted and the toast message is skipped.
            if (showLoading) {
                g.clipOffset = 0;
                g.clipRect(0, 0, 240, 320);
                String text = Strings.get(385);
                int pad = DrawUtil.getRowHeight(0);
                int w = pad * 2 + Graphics.stringWidth(0, text);
                int h = lineHeight + pad * 2;
                int x = (240 - w) / 2;
                int y = (320 - h) / 2;
                DrawUtil.drawFrame(g, x, y, w, h, 0);
                g.setFont(0);
                g.textStyle = 1;
                g.drawString(text, x + pad, y + pad, 20);

                return;
            }
            elapsedMs = (int) (System.currentTimeMillis() - gameStart);
            // Blink phase is on for the first 500 ms of each second.
            blinkOn = elapsedMs % 1000 < 500;
            display.paintAll(g);
        } catch (Exception e) {
            // ignore render errors
        }
        // Drawn outside the try so the message still shows after a render error.
        drawMessage(g);
    }

    /** Recolor pixel buffer palette for UI tints. */
    public final void copyBytes(byte[] pixels, int offset, int length, int target, int paletteId) {
        int[] from = null;
        int[] to = null;
        int toOffset = 0;
        // Only target 1860 with palette 1 and target 1862 with palette 2 are recolored; every
        // other pair returns unchanged.
        if (target == 1860) {
            if (paletteId == 1) {
                from = Tables.primaryColors;
                to = Tables.secondaryColors;
            }
        } else if (target == 1862) {
            if (paletteId == 2) {
                // Maps white to black: from and to share one array and toOffset 1 picks the next
                // entry.
                to = new int[] { 0xFFFFFF, 0 };
                from = to;
                toOffset = 1;
            }
        }
        if (from == null) {
            return;
        }
        int end = offset + length;
        // Pixels are packed RGB triples; length should be a multiple of 3 or the last reads run
        // past the range.
        for (int i = offset; i < end; i += 3) {
            int rgb = ((pixels[i] & 0xFF) << 16)
                    | ((pixels[i + 1] & 0xFF) << 8)
                    | (pixels[i + 2] & 0xFF);
            for (int j = 0; j + toOffset < from.length; j++) {
                if (rgb == from[j]) {
                    int color = to[toOffset + j];
                    pixels[i] = (byte) (color >> 16);
                    pixels[i + 1] = (byte) (color >> 8);
                    pixels[i + 2] = (byte) color;
                }
            }
        }
    }

    /** Paint the blocking notice screen; always returns true. */
    public final boolean isBlocked(Graphics g) {
        if (g != null) {
            g.color = 0x800060;
            g.textStyle = 1;
            g.fillRect(0, 0, 240, 320);
            g.setFont(0);
            DrawUtil.drawWrappedText(g, Strings.get(140), 120, 160, 0, 230, 3);
        }
        return true;
    }

    /** Plays sound 0 when no splash (5) is up and no game runs, then resets the input state. */
    public final void onResume() {
        try {
            if (display.find(5) == null && GameScreen.player == null) {
                playSound(0);
            }
            dropExpired();
        } catch (Throwable e) {
            return;
        }
    }

    /** Map key code to an input mask bit. */
    private static int keyBit(int keyCode) {
        // Each direction or fire matches both a negative key code and a digit key code, e.g. -1 or
        // 50 give bit 4.
        switch (keyCode) {
            case -1:
            case 50:
                return 4;
            case -2:
            case 56:
                return 8;
            case -3:
            case 52:
                return 1;
            case -4:
            case 54:
                return 2;
            case -5:
            case 53:
                return 16;
        }
        return 0;
    }

    /** Check 12-bit key sequence match. */
    private static boolean matchKey12(int key) {
        if ((keySequence & 0xFFF) == key) {
            // Setting all bits to ones prevents the same sequence from matching again on the next
            // key.
            keySequence = -1;
            return true;
        }
        return false;
    }

    /** Check 28-bit key sequence match. */
    public static boolean matchKey28(int key) {
        if ((keySequence & 0xFFFFFFF) == key) {
            keySequence = -1;
            return true;
        }
        return false;
    }

    /** Handle a raw key code from input. */
    private static void handleKey(int keyCode) {
        lastUpdate = System.currentTimeMillis();
        // A new press holds off the next tick for 500 ms, the tick of this frame too (after a
        // long pause one is due, and a held-key repeat would step the press twice).
        nextTick = lastUpdate + 500L;
        tickDue = false;
        // Each key shifts 4 bits into the sequence: digits as 0 to 9, codes 42 and up as 10, codes
        // 35 to 41 as 11; lower codes leave it unchanged.
        if (keyCode >= 48 && keyCode <= 57) {
            keySequence = (keySequence << 4) | (keyCode - 48);
        } else if (keyCode >= 42) {
            keySequence = (keySequence << 4) | 10;
        } else if (keyCode >= 35) {
            keySequence = (keySequence << 4) | 11;
        }

        lastKey = keyCode;
        GameCanvas.keyCode = keyCode;
        keyMask = keyBit(keyCode);
        heldKeys |= keyMask;
        applyCheats();
        display.updateAll();
    }

    /** Return localized text for a toggle value. */
    public static String toggleText(boolean flag) {
        return Strings.get(flag ? 44 : 45);
    }

    private static void applyCheats() {
        // Cheat codes are ignored while a script runs.
        if (ScriptRunner.isRunning()) {
            return;
        }
        if (cheatsEnabled) {
            if (matchKey12(2705)) {
                // Toggle immortality.
                GameScreen.immortal = !GameScreen.immortal;
                showMessage("immortality is " + toggleText(GameScreen.immortal));
            } else if (matchKey12(2706)) {
                // Toggle death ball ability flag.
                GameScreen.toggleFlag(1);
                showMessage("death ball ability is " + toggleText(GameScreen.isFlag(1)));
            } else if (matchKey12(2707)) {
                // Toggle burrow ability flag.
                GameScreen.toggleFlag(0);
                showMessage("burrow ability is " + toggleText(GameScreen.isFlag(0)));
            } else if (matchKey12(2708)) {
                // Set fire level from charge.
                Sprite.fireLevel = 500 * GameScreen.power / 64;
                showMessage("hamster has FIRE!!!");
            } else if (matchKey12(2713)) {
                if (GameScreen.unlockedStage > 0) {
                    GameScreen.coins = Math.max(GameScreen.coins, GameScreen.unlockedStage);
                    GameScreen.setEntry(-254);
                } else if (GameScreen.cursorMode == 1 && Sprite.mainSprite != null) {
                    Sprite.mainSprite.restart();
                }
            }
        }
    }

    /** Handle a key release event and clear input state. */
    private static void releaseKey2(int key) {
        keyMask = 0;
        lastKey = 0;
        if (key == 0) {
            heldKeys = 0;
        } else {
            heldKeys &= ~keyBit(key);
        }
        // Release pushes the next tick far ahead, so no tick is due until the next press resets
        // it.
        nextTick += 100000L;
    }

    /** Try to dispatch a command to the widget system. */
    public static boolean tryCommand(int id) {
        // Negative ids are rejected without touching the widgets.
        if (id < 0) {
            return false;
        }
        display.dispatchKey(id);
        dropExpired();
        return true;
    }

    /** Flush deferred UI operations. */
    public static void flushDeferred() {
        display.applyTopKeyMask();
    }

    /** Reset transient input state. */
    public static void dropExpired() {
        lastKey = -1;
        keyCode = -1;
        keyMask = 0;
        heldKeys = 0;
        // Pending raw input is discarded along with the key state.
        clearQueue2();
    }

    /** Mark the start time for gameplay timing. */
    public static void restartBlink() {
        gameStart = System.currentTimeMillis();
        elapsedMs = 0;
    }

    /** Drain queued low-level input events. */
    private static void drainQueue() {
        while (commandQueue != null && queueTail2 != queueHead2) {
            // Entries are packed as type in the low 8 bits and key code above; the arithmetic
            // shift keeps negative key codes.
            int packed = commandQueue[queueHead2++];
            if (queueHead2 >= 100) {
                queueHead2 = 0;
            }

            int arg = packed >> 8;
            switch (packed & 0xFF) {
                case 0:
                    handleKey(arg);
                    break;
                case 1:
                    releaseKey2(arg);
                    break;
            }
        }
    }

    /** Clear the key queue. */
    private static void clearQueue2() {
        if (commandQueue != null) {
            queueTail2 = 0;
            queueHead2 = 0;
        }
    }

    /** Enqueue a low-level input event. */
    private static void enqueue(int type, int payload) {
        if (commandQueue == null) {
            commandQueue = new int[100];
            queueTail2 = 0;
            queueHead2 = 0;
        }
        // Ring buffer of 100 with no full check: the 100th unread entry makes tail equal head and
        // the queue reads as empty.
        commandQueue[queueTail2++] = type + (payload << 8);
        if (queueTail2 >= 100) {
            queueTail2 = 0;
        }
    }

    /** Persist the sound and hints flags. */
    public static void saveState() {
        try {
            DataOutputStream dos = DrawUtil.beginWrite();
            // Leading byte 0 is written before the two flags; the record is ended with id 166 even
            // when a write fails.
            dos.writeByte(0);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(hintsOn);
        } catch (Throwable e) {
            // ignore write errors
        }
        DrawUtil.endWrite(166);
    }

    /** Draw brief on-screen message. */
    private static void drawMessage(Graphics g) {
        if (message == null) {
            return;
        }
        // Expired messages are cleared on the next paint; showMessage keeps one for 1000 ms.
        if (messageExpiry < System.currentTimeMillis()) {
            message = null;
            return;
        }
        int pad = DrawUtil.getRowHeight(3);
        int w = pad * 2 + Graphics.stringWidth(1, message);
        int h = Graphics.fontHeight(1) + pad * 2;
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        DrawUtil.drawFrame(g, x, y, w, h, 3);
        g.clipOffset = 0;
        g.setFont(1);
        g.textStyle = 2;
        y += pad;
        y += Graphics.getLineGap(1);
        g.drawString(message, x + w / 2, y, 17);
    }

    /** Show a short on-screen message. */
    public static void showMessage(String text) {
        message = text;
        messageExpiry = System.currentTimeMillis() + 1000L;
    }

    /** Forward to SoundPlayer.playSound, flagging whether the id is 0. */
    public static void playSound(int soundId) {
        SoundPlayer.playSound(soundId, soundId == 0);
    }

    /** Leaves play for the title world, behind the dialog just opened. */
    public static void exitToMenu() {
        GameScreen.saveAndClose();
        GameScreen.enterScreen(0, true);
    }

    /** Paints a frame now rather than at the next update. */
    public static void requestRedraw() {
        if (!Framework.destroying) Framework.canvas.refresh();
    }

    /** Apply the sound setting to music and sound effects. */
    public static void applySound() {
        SoundPlayer.setMusicMuted(!soundEnabled);
        SoundPlayer.setSfxMuted(!soundEnabled);
    }
}
