/*
 * Runs cutscene scripts stored as flat streams of short opcodes, and builds scene objects from
 * numbered data records. startScript picks an entry of scripts. runScript is then called again and
 * again: each call runs opcodes until one starts something that must finish first, such as a line
 * of speech, a sprite action, a dialog or a focus move, and returns so the next call resumes at
 * scriptPos. All calls share the static fields, and save and load persist the position so a script
 * resumes after a reload. buildScene separately reads a scene's record stream and spawns or
 * removes sprites by group.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * All members are static, so the whole program has a single running script at a time.
 */
public final class ScriptRunner {

    /**
     * Index into scripts of the running script, or -1 when none runs; reaching the end of a script
     * resets it to -1.
     */
    public static int currentScript = -1;
    /**
     * Index in the current script of the next opcode to read; each case advances it past its own
     * operands.
     */
    public static int scriptPos;
    /**
     * String id whose lines are being shown, or 0 for none. It is saved, so after a load the lines
     * can be rebuilt from it, and opcodes that start other waits reset it to 0.
     */
    public static int stringId;
    /**
     * Lines of stringId as split by loadStrings; null means they are not loaded or were dropped.
     */
    private static String[] pendingStrings;
    /**
     * Index of the line shown last; runScript pre-increments it before showing the next one.
     */
    private static int stringIndex;
    /**
     * Sprite whose state gates the script: while its state is neither 0 nor 8, or it still has
     * pending text, no further opcodes run.
     */
    public static Sprite activeSprite;
    /**
     * 0 while idle and during normal stepping. A nonzero mode passed to runScript marks a run in
     * progress. Mode 1 blocks once for the current sprite and then continues as mode 0. Any other
     * nonzero mode cuts speech short, skips speech and sound opcodes, and keeps running until an
     * opcode resets it to 0.
     */
    public static int waitMode;

    /**
     * Out-of-range indexes are ignored and leave any running script untouched. activeSprite is
     * cleared so the first pass does not wait on a sprite left by an earlier script.
     */
    public static void startScript(int index) {
        if (index < 0 || index >= scripts.length) {
            return;
        }
        activeSprite = null;
        currentScript = index;
        scriptPos = 0;
        GameCanvas.dropExpired();
        GameCanvas.flushDeferred();
    }

    public static void runScript(int mode) {
        if (currentScript == -1) {
            return;
        }

        // waitMode is nonzero only while a call made with a nonzero mode is inside this method, so
        // a nested call is refused here.
        if (waitMode != 0) {
            return;
        }

        waitMode = mode;

        short[] script = scripts[currentScript];
        while (true) {
            // End of script: the speech state is dropped as well, so isRunning turns false and
            // nothing carries over into the next script.
            if (scriptPos >= script.length) {
                currentScript = -1;
                pendingStrings = null;
                activeSprite = null;
                stringId = 0;
                break;
            }

            // script processing pauses until the dialog is finished
            if (waitMode == 0) {
                // Stops this pass while anything started earlier is still playing; the next call
                // re-checks the same conditions before reading another opcode.
                if (activeSprite != null && (activeSprite.state != 0 && activeSprite.state != 8 || activeSprite.pendingText != null)
                        || Sprite.focusTarget != null || Widget.findActiveDialog() != null || InputHandler.paused) {
                    break;
                }

                // Rebuilds the lines when stringId is set but they were dropped, as load and
                // opcode 0 do. stringIndex keeps counting, so only lines after the last one shown
                // appear.
                if (stringId > 0 && pendingStrings == null) {
                    pendingStrings = loadStrings(stringId);
                }

                // Each pass shows one more line on GameScreen.focusSprite and stops; the opcode
                // stream resumes only once the lines are used up.
                if (pendingStrings != null && ++stringIndex < pendingStrings.length) {
                    activeSprite = GameScreen.focusSprite;
                    activeSprite.say(pendingStrings[stringIndex]);
                    break;
                }
            } else
            {
                // Blocking modes spin here, calling updateBusy each time, until the sprite reaches
                // state 0 or 8 and no focus target remains, instead of returning to the caller.
                while ((activeSprite != null && activeSprite.state != 0 && activeSprite.state != 8) || Sprite.focusTarget != null) {
                    GameCanvas.display.updateBusy();
                }

                if (waitMode == 1) {
                    if (stringId > 0 && pendingStrings == null) {
                        pendingStrings = loadStrings(stringId);
                    }
                    if (pendingStrings != null && ++stringIndex < pendingStrings.length) {
                        activeSprite = GameScreen.focusSprite;
                        activeSprite.say(pendingStrings[stringIndex]);
                        break;
                    }
                } else {
                    // Modes other than 0 and 1 end the current speech at once and discard the
                    // lines that remain.
                    if (activeSprite != null) {
                        activeSprite.say(null);
                    }
                    pendingStrings = null;
                    stringId = 0;
                }

                GameCanvas.flushDeferred();

                // Mode 1 blocks only on this first pass. Later passes use the non-blocking checks
                // above and may return early.
                if (waitMode == 1) {
                    waitMode = 0;
                }
            }

            // Each opcode is followed by a fixed number of operands, and each case must advance
            // scriptPos by exactly that count to keep the stream aligned. A value with no case
            // consumes only itself.
            switch (script[scriptPos++]) {
                case 0: {
                    // Outside mode 0, only operand 30 is passed to selectSprite. The lines of the
                    // current speech are dropped in every mode.
                    short n = script[scriptPos];
                    if (waitMode == 0 || n == 30) {
                        GameScreen.selectSprite(script[scriptPos]);
                    }

                    pendingStrings = null;
                    scriptPos++;
                    break;
                }
                case 1: {
                    // Outside mode 0 the speech is skipped, but both operands are still consumed.
                    if (waitMode == 0) {
                        Sprite sprite = GameScreen.selectSprite(script[scriptPos]);
                        // loadStrings splits the operand's string into lines, and line 0 is shown
                        // here; the next pass goes on from line 1.
                        stringId = script[scriptPos + 1];
                        pendingStrings = loadStrings(stringId);
                        // If the sprite is missing or the text splits into no lines, nothing is
                        // said and activeSprite keeps its previous value.
                        if (sprite != null && pendingStrings.length > 0) {
                            sprite.setAction(8);
                            sprite.say(pendingStrings[0]);
                            activeSprite = sprite;
                        }
                        stringIndex = 0;
                        if (GameScreen.player != null) {
                            GameScreen.player.idle();
                        }
                    }
                    scriptPos += 2;
                    break;
                }
                case 2: { // sound
                    // Plays only with hints on and in mode 0; the operand is consumed either way.
                    if (GameCanvas.hintsOn && waitMode == 0) {
                        SoundPlayer.playSound(script[scriptPos], false);
                    }
                    scriptPos++;
                    break;
                }
                case 3: {
                    Sprite sprite;
                    // Making the sprite activeSprite makes the next pass wait until its action
                    // ends in state 0 or 8. A missing sprite is skipped, but both operands are
                    // still consumed.
                    if ((sprite = GameScreen.getSprite(script[scriptPos])) != null) {
                        sprite.setAction(script[scriptPos + 1]);
                        activeSprite = sprite;
                        stringId = 0;
                        pendingStrings = null;
                    }
                    scriptPos += 2;
                    break;
                }
                case 4: {
                    Sprite sprite;
                    if ((sprite = GameScreen.getSprite(script[scriptPos])) != null) {
                        // Moves to the x and y operands with a fixed third argument of 0. No wait
                        // is set up, so the script goes straight on.
                        sprite.moveTo(script[scriptPos + 1], script[scriptPos + 2], 0);
                    }
                    scriptPos += 3;
                    break;
                }
                case 5: {
                    // The post-increment reads the single operand and advances past it in one
                    // step.
                    GameScreen.wakeSprite(script[scriptPos++]);
                    break;

                }
                case 6: {
                    Sprite sprite;
                    // Found by id rather than through getSprite. State 3 with a zeroed timer, plus
                    // the focus target set to the second sprite, makes the next pass wait until
                    // focusTarget clears.
                    if ((sprite = GameScreen.findSpriteById(script[scriptPos])) != null) {
                        Sprite other = GameScreen.getSprite(script[scriptPos + 1]);
                        sprite.state = 3;
                        sprite.stateTimer = 0;
                        Sprite.focusTarget = other;
                        stringId = 0;
                        pendingStrings = null;
                    }
                    scriptPos += 2;
                    break;
                }
                case 7: { // menu
                    // A title operand of 0 means no title. Resetting waitMode to 0 ends any
                    // fast-forward at this opcode.
                    MenuItem.createSimple((script[scriptPos] != 0) ? Strings.get(script[scriptPos]) : null, Strings.get(script[scriptPos + 1]));
                    waitMode = 0;
                    scriptPos += 2;
                    break;
                }
                case 8: {
                    GameScreen.setFlag(script[scriptPos]);
                    scriptPos++;
                    break;
                }
                case 9: { // remove sprite
                    Sprite sprite;
                    if ((sprite = GameScreen.getSprite(script[scriptPos])) != null) {
                        sprite.remove();
                    }
                    scriptPos++;
                    break;
                }
                case 10: {
                    Sprite sprite;
                    // Always acts on sprite 41; the operand is the delay.
                    if ((sprite = GameScreen.getSprite(41)) != null) {
                        sprite.delay(script[scriptPos]);
                    }
                    scriptPos++;
                    break;
                }
                case 11: {
                    Sprite sprite;
                    if ((sprite = GameScreen.findSpriteById(script[scriptPos])) != null) {
                        // Spawns the type given by the second operand at the first sprite's
                        // position. It stops that sprite, puts it in state 4 with timer 17, and
                        // focuses the new sprite, so the next pass waits.
                        Sprite sprite2 = Sprite.spawn(script[scriptPos + 1], sprite.posX, sprite.posY, 264);
                        sprite.stopMoving();
                        sprite.state = 4;
                        sprite.stateTimer = 17;
                        Sprite.focusTarget = sprite2;
                        stringId = 0;
                        pendingStrings = null;
                    }
                    scriptPos += 2;
                    break;
                }
                case 12: {
                    // mapSprites is a circular list with a sentinel head. Walking starts at
                    // head.next and stops on returning to the head.
                    Sprite sprite = (Sprite) GameScreen.mapSprites.next;
                    while (sprite != GameScreen.mapSprites) {
                        // Only sprites with keys 30 to 38 get the closing sequence; the player
                        // gets it after the walk.
                        if (sprite.key >= 30 && sprite.key <= 38) {
                            finishSequence(sprite);
                        }
                        sprite = (Sprite) sprite.next;
                    }
                    finishSequence(GameScreen.player);
                    waitMode = 0;
                    break;
                }
                case 13: {
                    Sprite sprite;
                    if ((sprite = GameScreen.getSprite(script[scriptPos])) != null) {
                        // Shows an icon menu for the sprite and ends fast-forward; if the sprite
                        // is missing, nothing happens.
                        MenuItem.createIcon(Strings.get(97), sprite);
                        waitMode = 0;
                    }
                    break;
                }
                case 14: {
                    GameScreen.coins = script[scriptPos];
                    // A stage above 1 wakes marker 11 and sets entry -254. Stage 6 also starts
                    // story 3.
                    if (GameScreen.coins > 1) {
                        GameScreen.wakeSprite(11);
                        GameScreen.setEntry(-254);
                    }
                    if (GameScreen.coins == 6) {
                        GameScreen.startStory(3);
                    }
                    scriptPos++;
                    break;
                }
                case 15: {
                    GameScreen.worldIndex = script[scriptPos++];
                    break;
                }
                case 16: {
                    GameScreen.keys = script[scriptPos++];
                    break;
                }
                case 17: {
                    short type;
                    // Adds the item only when getSprite finds nothing for the operand, so
                    // repeating the opcode does not add it twice. The operand is consumed in
                    // either case.
                    if (GameScreen.getSprite(type = script[scriptPos++]) == null) {
                        Sprite sprite = Sprite.fromType(type);
                        GameScreen.itemList.append(sprite);
                        GameScreen.setUnlocked(sprite.key);
                        MenuItem.createIcon(Strings.get(96), sprite);
                        waitMode = 0;
                    }
                    break;
                }
                case 18: {
                    // Java evaluates arguments left to right, so the three post-increments pass
                    // the operands in order and advance scriptPos by three. The new sprite becomes
                    // activeSprite.
                    activeSprite = Sprite.spawn(script[scriptPos++], script[scriptPos++], script[scriptPos++], 517);
                    break;
                }
                case 19: {
                    // Like the menu opcodes, this ends any fast-forward.
                    GameScreen.setFlag(1);
                    waitMode = 0;
                    break;
                }
            }
        }
        // Every break of the loop reaches this line, so waitMode is back to 0 for the next call
        // whatever mode this one used.
        waitMode = 0;
    }

    /**
     * The two negative ids map to fixed one-character texts, and id 350 is filled with the player
     * name. Any other id is looked up directly. splitText then breaks the text into the lines that
     * runScript shows one per pass.
     */
    private static String[] loadStrings(int index) {
        String text;
        if (index == -1) {
            text = "!";
        } else if (index == -2) {
            text = "_";
        } else if (index == 350) {
            text = Strings.format(index, new String[]{Sprite.playerName});
        } else {
            text = Strings.get(index);
        }

        return DrawUtil.splitText(text);
    }

    public static void save(DataOutputStream out) throws Exception {
        // currentScript is saved as a single byte, so this relies on the script index and -1
        // fitting in a signed byte. scriptPos and stringId take a short each.
        out.writeByte(currentScript);
        out.writeShort(scriptPos);
        out.writeShort(stringId);
    }

    public static void load(DataInputStream in) throws Exception {
        // readByte sign-extends, so a saved -1 comes back as -1 and no script resumes.
        currentScript = in.readByte();
        scriptPos = in.readShort();
        stringId = in.readShort();
        // Lines are not saved. After a load they are rebuilt from stringId, and stringIndex -1
        // makes the first pre-increment show line 0.
        stringIndex = -1;
        pendingStrings = null;
    }

    /**
     * Queues action 2319 three times and then 2312. A null sprite is ignored, so callers can pass
     * GameScreen.player unchecked.
     */
    private static void finishSequence(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        sprite.queueAction(2319);
        sprite.queueAction(2319);
        sprite.queueAction(2319);
        sprite.queueAction(2312);
    }

    /**
     * True from startScript until runScript reaches the end of the script; load can also set it.
     */
    public static boolean isRunning() {
        return currentScript >= 0;
    }

    /**
     * Marks scenes 2 to 36 in visitedMask, removes sprites of the groups being rebuilt, then
     * replays the scene's records and spawns only those in the selected groups. Bit 1 selects
     * group 1 and removes keys 7, 19, 23, 24 and 52 to 58. Bit 2 selects group 2. Bit 8 selects
     * group 8 and removes key 8, but only when doneMask has the scene's bit. Example:
     * buildScene(5, 9) on a done scene removes both sets and respawns groups 1 and 8 from stream
     * 43.
     */
    public static void buildScene(int scene, int flags) {
        if (scene >= 2 && scene < 2 + 35) {
            GameScreen.visitedMask |= 1L << scene;
        }

        final boolean reload1 = (flags & 1) != 0;
        final boolean reload2 = (flags & 2) != 0;
        // For a negative scene, Java uses only the low six bits of the shift distance, so 1L <<
        // scene still tests some bit of doneMask.
        final boolean unload8 = (flags & 8) != 0 && (GameScreen.doneMask & (1L << scene)) != 0;

        {
            Sprite sprite = (Sprite) GameScreen.mapSprites.next;
            while (sprite != GameScreen.mapSprites) {
                switch (sprite.key) {
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 7:
                    case 19:
                    case 23:
                    case 24:
                        if (reload1) {
                            sprite.remove();
                        }
                        break;
                    case 8:
                        if (unload8) {
                            sprite.remove();
                        }
                        break;
                }

                sprite = (Sprite) sprite.next;
            }
        }

        // Removal has already run, so a negative scene only clears sprites and spawns nothing.
        if (scene < 0) {
            return;
        }

        // Any failure while reading, such as the stream ending before record 18, is swallowed by
        // the empty catch, and the objects built so far stay.
        try {
            int command = -1;
            Sprite last = null;
            // Each scene has its own data stream, numbered 38 plus the scene.
            DataInputStream in = DrawUtil.beginRead(38 + scene);

            // Records are a type byte followed by fixed short operands, and record 18 ends the
            // stream.
            for (boolean final_instruction = false; !final_instruction; ) {
                // Computed from the group set by the last marker, so records before the first
                // marker (command -1) are never spawned.
                final boolean process = (command == 2 && reload2)
                        || (command == 1 && reload1)
                        || (command == 8 && unload8);

                // Operands are read whether or not the record is processed, which keeps the stream
                // aligned for the records after it.
                switch (in.readByte()) {
                    case 3: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        if (process) {
                            last = Sprite.spawn(p1, p2, p3, p4);
                        }
                        break;
                    }
                    // Marker bytes 2, 1 and 0 open groups 8, 1 and 2. They clear last, so a
                    // following record 16 cannot activate an object from the previous group.
                    case 2:
                        command = 8;
                        last = null;
                        break;
                    case 1:
                        command = 1;
                        last = null;
                        break;
                    case 0:
                        command = 2;
                        last = null;
                        break;
                    case 16:
                        // Activates the object built by the record just before, and only if that
                        // record was processed.
                        if (process && last != null) {
                            last.activate();
                        }
                        break;
                    case 4: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        final short p5 = in.readShort();
                        if (process) {
                            last = Sprite.createMover(p1, p2, p3, p4, p5);
                        }
                        break;
                    }
                    case 6: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        if (process) {
                            last = Sprite.createPoint(p1, p2, p3);
                        }
                        break;
                    }
                    case 14: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        if (process) {
                            last = Sprite.createGate(p1, p2, p3, p4);
                        }
                        break;
                    }
                    case 15: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        if (process) {
                            last = Sprite.createDecoration(p1, p2, p3, p4);
                        }
                        break;
                    }
                    case 11: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        if (process) {
                            last = Sprite.createZone(p1, p2, p3, p4);
                        }
                        break;
                    }
                    case 17: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        if (process) {
                            last = Sprite.createActor(p1, p2, p3, p4);
                        }
                        break;
                    }
                    case 7: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        if (process) {
                            last = Sprite.createBox(p1, p2, p3, p4);
                        }
                        break;
                    }
                    case 18:
                        // Record 18 is the only normal way out of the loop.
                        final_instruction = true;
                        break;
                    case 5: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        if (process) {
                            last = Sprite.createBlock(p1, p2, p3);
                        }
                        break;
                    }
                    case 10: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        final short p5 = in.readShort();
                        final short p6 = in.readShort();
                        if (process) {
                            last = Sprite.createPath(p1, p2, p3, p4, p5, p6);
                        }
                        break;
                    }
                    case 8: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        if (process) {
                            last = Sprite.createCoin(p1, p2);
                        }
                        break;
                    }
                    case 9: {
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        if (process) {
                            last = Sprite.createItem(p1, p2, p3);
                        }
                        break;
                    }
                    case 12: {
                        // Records 12 and 13 start with an index that mapIndexToCode turns into a
                        // code before the usual operands.
                        final int s2 = mapIndexToCode(in.readShort());
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        final short p4 = in.readShort();
                        if (process) {
                            last = Sprite.createAnimated(s2, p1, p2, p3, p4);
                        }
                        break;
                    }
                    case 13: {
                        final int s2 = mapIndexToCode(in.readShort());
                        final short p1 = in.readShort();
                        final short p2 = in.readShort();
                        final short p3 = in.readShort();
                        if (process) {
                            last = Sprite.createEffect(s2, p1, p2, p3);
                        }
                        break;
                    }
                    // An unknown type byte reads no operands, and parsing continues with the next
                    // byte.
                    default:
                        break;
                }
            }

            DrawUtil.endRead();
        } catch (Throwable ignored) {
        }
    }

    // @formatter:off
    public static final short[][] scripts = {
            {3, 30, 520, 0, 43, 3, 43, 284, 3, 44, 284, 3, 43, 285, 3, 44, 285, 1, 43, 257,
                    1, 44, 258, 1, 43, 259, 0, 30},
            {1, 43, 220, 1, 44, 221, 0, 30},
            {1, 41, 237, 0, 30},
            {1, 41, 238, 0, 30},
            {1, 41, 239, 0, 30, 10, 10},
            {1, 41, 244, 0, 30},
            {1, 41, 245, 0, 30},
            {1, 41, 246, 0, 30, 10, 10},
            {1, 41, 247, 0, 30},
            {1, 41, 248, 0, 30},
            {1, 41, 249, 0, 30, 10, 10},
            {1, 41, 250, 0, 30},
            {1, 41, 251, 0, 30},
            {1, 41, 252, 0, 30, 10, 10},
            {1, 41, 253, 0, 30},
            {1, 41, 254, 0, 30},
            {1, 41, 255, 0, 30, 10, 10},
            {1, 41, 260, 3, 41, 538, 1, 41, 261, 3, 41, 256, 1, 41, 262, 0, -1, 3, 41, 537, 0, 30, 4, 41, 155, 191},
            {1, 41, 263, 3, 41, 283, 5, 3, 6, 3, 41, 0, 30, 14, 1},
            {3, 41, 520, 1, 41, 264, 3, 41, 264, 1, 41, 265, 11, 1, 31, 3, 31, 520, 1, 31, 266, 3, 41, 520, 1, 41, 267,
                    0, -1, 3, 41, 537, 9, 41, 1, 31, 268, 6, 1, 31, 15, 0, 0, 30},
            {13, 31, 3, 31, 520, 1, 31, 269, 3, 31, 264, 1, 31, 270, 3, 31, 520, 1, 31, 271, 1, 31, 272, 0, 30, 16, 1,
                    7, 0, 273},
            {1, 41, 240, 0, 30},
            {1, 41, 241, 0, 30, 10, 10},
            {1, 41, 242, 0, 30},
            {1, 41, 243, 10, 10, 6, 23, 41, 0, 30},
            {3, 36, 520, 1, 36, 274, 3, 36, 516, 3, 36, 520, 1, 36, 275, 1, 30, 276, 1, 36, 277, 3, 36, 264, 1, 36, 278,
                    3, 36, 259, 3, 36, 264, 1, 36, 279, 3, 36, 520, 1, 36, 280, 0, 30, 8, 0, 7, 0, 281},
            {3, 32, 520, 1, 32, 282, 3, 32, 2568, 1, 32, 283, 3, 32, 520, 1, 32, 284, 1, 30, 285, 1, 32, 286, 0, 30, 9,
                    32, 5, 11, 19, 14, 2},
            {1, 33, 288, 1, 43, 289, 1, 33, 290, 1, 43, 291, 1, 33, -1, 1, 43, -1, 3, 43, 264, 3, 43, 285, 1, 43, 292,
                    3, 43, 285, 3, 33, 260, 1, 33, 293, 3, 43, 520, 1, 33, 294, 3, 43, 264, 1, 43, 295, 1, 43, 296, 0, -1, 3,
                    43, 281, 9, 43, 1, 33, 297, 3, 33, 260, 1, 33, 298, 3, 33, 516, 1, 33, 299, 3, 33, 264, 1, 33, 300, 1, 30,
                    301, 1, 33, 302, 0, 30, 9, 33, 9, 73, 5, 11, 19, 14, 3},
            {1, 37, 305, 1, 38, 306, 3, 37, 264, 1, 37, 307, 3, 37, 520, 1, 37, 308, 1, 38, 309, 3, 37, 264, 1, 37, 310,
                    3, 37, 520, 1, 37, 311, 3, 37, 516, 1, 37, 312, 1, 38, 313, 3, 37, 260, 3, 37, 520, 1, 37, 314, 0, 30, 8, 1,
                    7, 0, 315},
            {3, 30, 264, 1, 34, -1, 3, 34, 516, 1, 34, 316, 1, 30, 317, 1, 34, 318, 3, 34, 260, 1, 34, 319, 3, 34, 516,
                    1, 34, 320, 3, 34, 264, 1, 34, 321, 1, 30, 322, 1, 34, -1, 3, 34, 520, 1, 34, 323, 0, 30, 9, 34, 5, 11, 19,
                    14, 4},
            {3, 35, 520, 1, 35, 324, 3, 35, 2319, 3, 35, 2319, 3, 35, 520, 1, 41, 325, 1, 42, 326, 1, 41, 327, 0, -1, 3,
                    41, 537, 9, 41, 1, 42, 328, 0, -1, 3, 42, 537, 9, 42, 1, 35, 329, 1, 35, 330, 3, 35, 264, 1, 35, 331, 3, 35,
                    520, 1, 35, 332, 3, 35, 264, 1, 35, 333, 1, 30, 334, 1, 35, 335, 1, 30, 336, 1, 35, 337, 3, 35, 260, 1, 35,
                    338, 0, 30, 9, 35, 9, 75, 5, 11, 19, 14, 5},
            {1, 41, 227, 3, 41, 283, 5, 41, 1, 41, 228, 6, 41, 41, 15, 1, 0, 30},
            {1, 41, 229, 3, 41, 283, 5, 61, 1, 41, 230, 6, 61, 41, 15, 2, 0, 30},
            {1, 41, 231, 3, 41, 283, 5, 81, 1, 41, 232, 6, 81, 41, 15, 3, 0, 30},
            {1, 41, 233, 3, 41, 283, 5, 101, 1, 41, 234, 6, 101, 41, 15, 4, 0, 30},
            {1, 41, 235, 3, 41, 283, 5, 121, 1, 41, 236, 6, 121, 41, 15, 5, 0, 30},
            {16, 1},
            {13, 32, 1, 32, 223, 17, 72, 16, 2},
            {13, 33, 1, 33, 224, 17, 73, 16, 3},
            {13, 34, 1, 34, 225, 17, 74, 16, 4},
            {13, 35, 1, 35, 226, 17, 75, 16, 5},
            {1, 32, 214, 8, 9},
            {1, 32, 215, 8, 10},
            {1, 32, 216, 8, 11, 17, 79},
            {1, 33, 217, 8, 12, 17, 76},
            {1, 33, 218, 8, 13, 17, 77},
            {1, 33, 219, 8, 14, 17, 78},
            {1, 41, 222, 0, 30},
            {3, 30, 259, 3, 30, 520, 3, 43, 264, 3, 43, 286, 1, 43, 339, 3, 43, 520, 1, 43, 340, 3, 44, 286, 3, 45, 286,
                    1, 43, 341, 3, 43, 264, 18, 35, 157, 10, 1, 35, 342, 1, 43, 343, 1, 35, 344, 3, 35, 264, 1, 35, 345, 3, 35,
                    520, 1, 35, 346, 3, 43, 286, 1, 43, 347, 0, 35, 3, 35, 259, 3, 35, 259, 3, 35, 520, 1, 43, 348, 3, 43, 271,
                    3, 43, 271, 3, 43, 271, 3, 43, 271, 3, 43, 285, 1, 43, 349, 1, 35, 350, 3, 43, 287, 3, 30, 516, 3, 30, 2312,
                    1, 30, -2, 3, 30, 2319, 3, 30, 2320, 3, 30, 2320, 3, 30, 2319, 3, 30, 520, 1, 30, -2, 3, 43, 520, 1, 43, -2,
                    1, 44, 351, 1, 45, 352, 3, 43, 264, 1, 43, 353, 3, 43, 520, 1, 43, 354, 1, 45, 355, 1, 43, 356, 3, 43, 264,
                    1, 43, 357, 1, 43, -2, 1, 43, 358, 1, 45, 359, 1, 44, 360, 1, 35, 361, 3, 30, 264, 1, 30, 362, 1, 35, 363,
                    0, 30, 17, 92, 9, 35, 9, 43, 9, 44, 9, 45, 19, 14, 6},
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null
    };
    // @formatter:on

    private static int mapIndexToCode(int index) {
        // Indexes 0 to 5 map to fixed codes; any other index gives 0.
        switch (index) {
            case 0:
                return 905;
            case 1:
                return 1040;
            case 2:
                return 1008;
            case 3:
                return 1010;
            case 4:
                return 1011;
            case 5:
                return 1013;
            default:
                return 0;
        }
    }
}
