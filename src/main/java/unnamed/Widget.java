package unnamed;

/**
 * Linked-list node UI element with show/dismiss slide animations.
 *
 * Includes static helpers for the global display list.
 */
public class Widget extends ListNode {

    /** Whether painting starts at this widget, hiding the widgets behind it. */
    public boolean active;

    /** Current horizontal position. */
    public int posX;

    /** Current vertical position. */
    public int posY;

    /** Current layout width. */
    public int width;

    /** Current layout height. */
    public int height;

    /** Current open/close animation offset. */
    public int offset;

    /** Animation state: {@code 0} when closed, {@code 1} when shown. */
    public int state;

    /** Whether the widget should remove itself when it reaches the idle state. */
    public boolean removeWhenClosed;

    // --- Static state ---
    /** Whether a shown widget of type 1 or 3 is on the display list. */
    public static boolean displayBlocked = false;

    /** Last widget visited by key routing. */
    public static Widget lastVisited;

    public Widget() {
        // Key -1 marks the list head, which is never appended to the display.
        super(-1); // sentinel: invalid key
    }

    public Widget(byte key) {
        super(key);
        // Each keyed widget joins the global display list as soon as it is built.
        GameCanvas.display.append(this); // add to global display list
    }

    /** Base render callback. */
    public void paint(Graphics g) {
    }

    /** Advances open/close animation state. */
    public void update() {
        if (state == 1) {
            // move toward full height
            offset = DrawUtil.stepToward(offset, height, 40);
        }
        if (state == 0) {
            // move toward 0
            offset = DrawUtil.stepToward(offset, 0, 40);
            // A widget unlinks itself only after its offset has fully returned to 0, so a closing
            // widget keeps painting until then.
            if (isIdle() && removeWhenClosed) {
                unlink();
            }
        }
    }

    /** Override to consume keys before the normal routing chain. */
    public boolean handleKey(int keyCode) {
        return false;
    }

    /** Sends this widget's soft-key mask; returns false when it has none to send. */
    public boolean applyKeyMask() {
        return false;
    }

    /** Override to react to a key press; returns whether the press was used. */
    public boolean handlePress() {
        return false;
    }

    /** Starts the opening transition. */
    public void show() {
        state = 1;
        // Changing state flushes deferred display work right away.
        GameCanvas.flushDeferred();
    }

    /** Starts the dismiss transition. */
    public void dismiss(boolean removeWhenClosed) {
        this.removeWhenClosed = removeWhenClosed;
        state = 0;
        GameCanvas.flushDeferred();
    }

    /** Whether the widget is in the visible state. */
    public final boolean isShown() {
        return state == 1; // 1 = shown
    }

    /** Whether the widget has finished closing animation. */
    public final boolean isIdle() {
        return state == 0 && offset == 0;
    }

    /** Stores an action key in the active scene. */
    public static void sendKey(int keyMask) {
        if (GameCanvas.scene != null) {
            GameCanvas.scene.setKeyMask(keyMask);
        }
    }

    /** Updates every node and toggles the blocked flag based on shown widgets of type 1 or 3. */
    public final void updateBusy() {
        if (!DemoManager.usePlayLimit) {
            DemoManager.tick(); // tick demo/play timer
        }
        boolean anyTracked = false;
        ListNode node = this;
        // The list is circular with this node as head, so the walk stops when it comes back
        // around; every other node is cast to Widget.
        while ((node = node.next) != this) {
            Widget w = (Widget) node;
            w.update();
            // Bit mask 0xa has bits 1 and 3 set, so only shown widgets with key 1 or 3 mark the
            // display as blocked; keys of 32 or more wrap in the shift.
            if (w.state == 1 && (1 << w.key & 0xa) != 0) {
                anyTracked = true;
            }
        }
        displayBlocked = anyTracked; // set/clear busy flag
    }

    /** Paints the visible dialog stack from back to front. */
    public final void paintAll(Graphics g) {
        ListNode node = this;
        Widget top;
        // walk back to the top-most active widget, or to the bottom of the stack
        while ((top = (Widget) (node = node.prev)).prev != this && !top.active) {
        }
        // Paints from the chosen widget forward to the newest, so later widgets draw over earlier
        // ones.
        while (node != this) {
            ((Widget) node).paint(g);
            node = node.next;
        }
    }

    /** Snaps animations and routes a key press through the stack from top to bottom. */
    public final void updateAll() {
        // While the help overlay is shown, one key press only clears it and no widget sees the
        // input.
        if (Panel.helpShown) {
            Panel.helpShown = false; // consume the press for the help overlay
            return;
        }
        ListNode node = this;
        while ((node = node.prev) != this) {
            Widget w = (Widget) node;
            w.resetFrame();
            // Closed widgets are skipped, and the first open widget that consumes the press stops
            // the walk.
            if (w.state != 0) { // 0 = closed
                if (w.handlePress()) {
                    break;
                }
            }
        }
    }

    /** Routes key input through the dialog stack from top to bottom. */
    public final void dispatchKey(int keyCode) {
        ListNode node = this;
        while ((node = node.prev) != this) {

            // Every widget checked is recorded, so after a consumed key this holds the consumer,
            // and otherwise the oldest node.
            if ((lastVisited = (Widget) node).handleKey(keyCode)) {

                break;
            }
        }
    }

    /** Lets the newest widget that has a soft-key mask send it. */
    public final void applyTopKeyMask() {
        ListNode node = this;
        while ((node = node.prev) != this) {
            // Stops at the newest widget whose applyKeyMask returns true; the call itself does that
            // widget's work.
            if (((Widget) node).applyKeyMask()) {
                break;
            }
        }
    }

    /** Dismisses every widget with the requested type code. */
    public final void closeByType(int typeId) {
        ListNode node = this;
        while ((node = node.prev) != this) {
            Widget w = (Widget) node;
            if (w.key != typeId) {
                continue;
            }

            // Dismissing with removal set unlinks the widget only once its close animation is
            // idle.
            w.dismiss(true);
        }
    }

    /** Snaps the offset back to the idle value for the current state. */
    public final void resetFrame() {
        if (state == 1) {
            offset = height; // reset to full height
        }
        if (state == 0) {
            offset = 0; // reset to zero
        }
    }

    /** Returns the first shown dialog (type 2 or 6), or null if none found. */
    public static Widget findActiveDialog() {
        ListNode display = GameCanvas.display;
        // Searches from newest to oldest, so the most recently added matching dialog wins.
        while ((display = display.prev) != GameCanvas.display) {
            Widget w;
            if (display.key == 2 || display.key == 6) {
                if ((w = (Widget) display).state == 1) return w; // 1 = shown
            }
        }
        return null;
    }

    /** Returns the menuType of the first shown MenuScreen, or -1 if none found. */
    public static int getActiveValue() {
        ListNode display = GameCanvas.display;
        MenuScreen ms;
        while ((display = display.prev) != GameCanvas.display) {
            // Only a shown widget with key 1 is cast to MenuScreen, so a key-1 widget must be a
            // MenuScreen.
            if (display.key == 1 && ((ms = (MenuScreen) display).state == 1)) {
                return ms.cursor.menuType;
            }
        }
        return -1;
    }
}
