package unnamed;

/**
 * Full-screen splash animation that scrolls and then opens the first level.
 */
public final class SplashScreen extends Widget {

    public Animation animation;

    /** Last rendered index in the active animation. */
    private int endPos;

    /** Current vertical scroll offset in pixels. */
    private int scrollPos;

    /** Whether the splash animation has been armed. */
    private boolean started;

    public SplashScreen() {
        super((byte) 5); // 5 = splash screen type
        endPos = -1;
        scrollPos = 0;
        active = true;
        state = 1; // immediately shown
    }

    /** Loads the splash animation and starts playing it. */
    public final void start() {
        Graphics.loadData(1854);
        animation = new Animation(206, 1854);
        // Scrolling ends past the last index of sequence 0; the animation needs at least one
        // entry.
        endPos = this.animation.getSize(0) - 1;
        GameCanvas.playSound(3);
        started = true;
        applyKeyMask();
    }

    /** Removes the splash screen and opens the first gameplay level. */
    private void finish() {
        // Checks the started flag, so an unstarted splash never leaves.
        if (started) {
            unlink();
            GameScreen.enterScreen(0, true);
            if (DemoManager.demoEnabled) {
                Panel.helpShown = true;
            }
            ((MenuScreen) GameCanvas.display.find(1)).show();
            GameCanvas.playSound(0);
        }
    }

    /** Draws the splash animation when the splash reel is loaded and playing. */
    public final void paint(Graphics g) {
        DrawUtil.resetClip(g);
        g.clipMode = 0;
        g.setClip(0, 0, 240, 320); // screen size
        if (started && this.animation != null && scrollPos < this.endPos) {
            this.animation.draw(g, 0, scrollPos, 120, 160, 0);
        }
    }

    /** Advances the splash reel and finishes once the scroll has passed the final frame. */
    public final void update() {
        if (started) {
            // Finishes 100 pixels past the end of the reel, at 66 pixels per update.
            if (scrollPos > this.endPos + 100) {
                finish();
            }
            scrollPos += 66; // scroll speed
        }
    }

    /** Sends an empty key mask while the splash is playing. */
    public final boolean applyKeyMask() {
        if (started) {
            // While playing, key mask 0 is sent, so no action keys are active.
            sendKey(0);
            return true;
        }
        return false;
    }

    /** Takes no key press while the splash is auto-playing. */
    public final boolean handlePress() {
        return false;
    }
}
