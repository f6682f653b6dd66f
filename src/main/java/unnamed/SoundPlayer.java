/*
 * Plays sounds through MIDP Media players, one at a time. load reads a table that maps sound ids
 * to slots, each slot holding a data id and a MIME index; the other methods read the arrays load
 * allocates. startPlayer releases currentPlayer, builds a fresh player, starts it and records the
 * sound's index, loop flag and type. As the listener, playerUpdate turns playback off when the
 * device is lost and prefetches cached players when it returns; resumeAfterDelay then restarts a
 * looping sound once a second has passed. The mute setters stop or restart the current sound when
 * its type matches.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    public static boolean enabled = true;
    /**
     * Set by the constructor called from load, and added as the listener of every player.
     */
    private static SoundPlayer instance;
    /**
     * Set when the device becomes unavailable; resumeAfterDelay clears it once it has acted.
     */
    private static boolean pending = false;
    private static long resumeTime = 0;

    /**
     * Indexed by sound id; its values are slot indices into players, dataIds and mimeTypeIndex.
     */
    private static short[] playerIndexMap;

    /**
     * Cache filled by createPlayer and indexed by slot, whereas types and loopFlags are indexed by
     * sound id.
     */
    private static Player[] players;
    private static int[] dataIds;
    private static short[] mimeTypeIndex;
    private static short count;
    private static boolean musicMuted = false;
    private static boolean sfxMuted = false;
    private static int loopCount1 = 60;
    private static int loopCount2 = 60;
    private static byte[] types;
    private static boolean[] loopFlags;
    /**
     * playingIndex is read by restartIfLooping, and watchedIndex by playerUpdate and
     * resumeAfterDelay; startPlayer sets both and stopAll clears both.
     */
    private static int playingIndex = -1;
    private static int watchedIndex = -1;
    /**
     * Each value in mimeTypeIndex picks one of these nine strings.
     */
    private static final String[] mimeTypes = {
        "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi",
        "audio/x-tone-seq", "audio/amr", "audio/x-smaf", "audio/qcelp",
        "audio/x-pmd"
    };
    private static Player currentPlayer = null;

    private SoundPlayer() { instance = this; }

    private static void onDeviceUnavailable() {
        enabled = false;
        pending = true;
    }

    private static void onDeviceAvailable() {
        // resumeAfterDelay waits until this moment, one second from now, before it restarts a
        // sound.
        resumeTime = System.currentTimeMillis() + 1000L;
        enabled = true;

        // Only slots that createPlayer has cached are prefetched; a failure in one slot does not
        // stop the loop.
        for (int i = 0; i < count; ++i) {
            int idx = mapIndex(i);
            if (players[idx] == null) continue;
            try {
                players[idx].prefetch();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean isResumeDue() {
        if (!enabled) return false;
        long now = System.currentTimeMillis();
        return now > resumeTime;
    }

    private static void stopCurrent() {
        releaseCurrent();
    }

    private static void restartIfLooping(boolean stop, byte type) {
        // Acts only if a sound has played and its recorded type matches; for example,
        // setMusicMuted(true) stops a sound started as type 1.
        if (playingIndex < 0 || type != types[playingIndex]) return;
        if (stop) {
            stopCurrent();
        } else if (loopFlags[playingIndex]) {
            // Type 2 uses loopCount2, type 1 uses loopCount1 and any other type uses 0.
            int loopCount = (type == 2) ? loopCount2 : (type == 1) ? loopCount1 : 0;
            playWith(playingIndex, true, false, type, loopCount);
        }
    }

    public static void setMusicMuted(boolean muted) {
        if (musicMuted != muted) {
            musicMuted = muted;
            restartIfLooping(muted, (byte) 1);
        }
    }

    public static void setSfxMuted(boolean muted) {
        if (sfxMuted != muted) {
            sfxMuted = muted;
            restartIfLooping(muted, (byte) 2);
        }
    }

    public static void stopAll() {
        // After the first pass currentPlayer is null, so the later passes return at once.
        for (int i = 0; i < count; ++i) stopCurrent();
        watchedIndex = -1;
        playingIndex = -1;
    }

    /**
     * Events are compared as strings, and the two device events are handled before the
     * end-of-media check.
     */
    public final synchronized void playerUpdate(Player player, String event, Object data) {
        if (event.equals("deviceUnavailable")) {
            onDeviceUnavailable();
            return;
        }
        if (event.equals("deviceAvailable")) {
            onDeviceAvailable();
            return;
        }
        // Only the sound recorded in watchedIndex is followed. When a clip that does not loop
        // reaches its end, that player is released. The class lock keeps a player that
        // startPlayer is replacing from releasing the new one.
        if (watchedIndex >= 0 && event.equals("endOfMedia")) {
            synchronized (SoundPlayer.class) {
                if (player == currentPlayer && !loopFlags[watchedIndex]) {
                    stopCurrent();
                }
            }
        }
    }

    private static synchronized void playWith(int i, boolean loop, boolean bumpGen, byte type, int loopCount) {
        // Nothing starts unless GameCanvas.soundEnabled is set. The bumpGen and loopCount
        // parameters are not read.
        if (!GameCanvas.soundEnabled) return;
        startPlayer(i, loop, type);
    }

    private static synchronized void stopOne(int i) {
        stopCurrent();
    }

    private static synchronized void startPlayer(int i, boolean loop, byte type) {
        // The old player is released first, so only one player is in use at a time.
        releaseCurrent();
        Player p = buildPlayer(i);
        currentPlayer = p;
        try {
            p.realize();
            p.prefetch();
            // Rewinding to zero starts the clip from the beginning; a loop count of -1 makes MIDP
            // repeat it until it is stopped.
            p.setMediaTime(0L);
            if (loop) p.setLoopCount(-1);
            p.start();
        } catch (Exception ignored) {
        }
        // These are recorded even if building or starting failed; a null from buildPlayer makes
        // realize throw, and the catch ignores it.
        loopFlags[i] = loop;
        types[i] = type;
        playingIndex = i;
        watchedIndex = i;
    }

    private static synchronized void releaseCurrent() {
        Player p = currentPlayer;
        if (p == null) return;
        try {
            // close still runs when stop or deallocate throws, because the catch only prints the
            // trace.
            p.stop();
            p.deallocate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        p.close();
        currentPlayer = null;
    }

    /**
     * Stream layout: an unsigned short count, then that many short slot indices; then an unsigned
     * short slot count, and for each slot an unsigned short data id followed by an unsigned
     * byte MIME index.
     */
    public static void load(DataInputStream dis) throws IOException {
        count = (short) dis.readUnsignedShort();
        playerIndexMap = new short[count];
        for (int i = 0; i < count; ++i) {
            // Slot indices are read as signed shorts, unlike the two counts.
            playerIndexMap[i] = dis.readShort();
        }

        int n = dis.readUnsignedShort();
        dataIds = new int[n];
        mimeTypeIndex = new short[n];
        for (int i = 0; i < n; ++i) {
            dataIds[i] = dis.readUnsignedShort();
            mimeTypeIndex[i] = (short) dis.readUnsignedByte();
        }
        // players is sized by slot count, but types and loopFlags by sound count.
        players = new Player[n];
        types = new byte[count];
        loopFlags = new boolean[count];
        new SoundPlayer();
    }

    /**
     * Creates and caches the shared player for a sound's slot; a cached slot is reused, and a
     * failure leaves it null.
     */
    private static final void createPlayer(int i) {
        int p = mapIndex(i);
        if (players[p] != null) return;
        try {
            // Audio is read either as a stream or as a byte array from a record, as AppLoader
            // chooses.
            if (!AppLoader.useByteArrays()) {
                players[p] = Manager.createPlayer(
                    AppLoader.openStream(dataIds[p]), mimeTypes[mimeTypeIndex[p]]);
            } else {
                players[p] = Manager.createPlayer(
                    new ByteArrayInputStream(AppLoader.readRecord(dataIds[p])),
                    mimeTypes[mimeTypeIndex[p]]);
            }
            players[p].realize();
            players[p].addPlayerListener(instance);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike createPlayer, this always returns a fresh, unshared player, with this class as its
     * listener. It returns null if creation fails.
     */
    private static final Player buildPlayer(int i) {
        Player p = null;
        int q = mapIndex(i);
        try {
            if (!AppLoader.useByteArrays()) {
                p = Manager.createPlayer(
                    AppLoader.openStream(dataIds[q]), mimeTypes[mimeTypeIndex[q]]);
            } else {
                p = Manager.createPlayer(
                    new ByteArrayInputStream(AppLoader.readRecord(dataIds[q])),
                    mimeTypes[mimeTypeIndex[q]]);
            }
            p.realize();
            p.addPlayerListener(instance);
        } catch (Exception ignored) {
        }
        return p;
    }

    public static void prefetchIfSingle() {
        // Prefetches only when exactly one slot exists.
        if (players.length == 1) prefetchPlayer(0);
    }

    private static synchronized void prefetchPlayer(int i) {
        createPlayer(i);
        try {
            // If createPlayer failed the slot is null, and the resulting exception is caught.
            players[mapIndex(i)].prefetch();
        } catch (Exception ignored) {
        }
    }

    // Maps a sound id to its slot in the player table; -1 for negative ids.
    private static final int mapIndex(int i) {
        if (i < 0) return -1;
        // Any non-negative id must be below count, or the array access throws.
        return playerIndexMap[i];
    }

    public static void stopAndReset() { stopAll(); }

    /**
     * Each stopOne call releases only currentPlayer, so this has the same effect as one release.
     */
    public static void stopEach() { for (int i = 0; i < count; ++i) stopOne(i); }

    public static void resumeAfterDelay() {
        if (pending && isResumeDue()) {
            pending = false;
            // Only a looping sound is restarted; a one-shot clip that was cut off is not replayed.
            if (watchedIndex >= 0 && loopFlags[watchedIndex]) {
                byte type = types[watchedIndex];
                int loopCount = (type == 2) ? loopCount2 : (type == 1) ? loopCount1 : 0;
                playWith(watchedIndex, loopFlags[watchedIndex], false, type, loopCount);
            }
        }
    }

    public static void playSound(int i, boolean loop) {
        // Every sound started here is recorded as type 1, so setMusicMuted(true) stops it and
        // setSfxMuted does not.
        playWith(i, loop, musicMuted, (byte) 1, loopCount1);
    }
}
