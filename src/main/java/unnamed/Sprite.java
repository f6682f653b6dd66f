package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A game actor: the player (key 30), the other characters, items, triggers (key 50), markers
 * (key 14), gates, boxes, platforms, scenery and effects. key is the kind; a Sprite made with
 * new Sprite() is an empty ring head (key -1) for GameScreen's sprite lists.
 *
 * posX, posY is the bottom centre in world pixels; left/top/right/bottom is the world box
 * (inclusive) that probes, triggers and paintWorld use.
 *
 * Action codes (setAction, queueAction, placeAt, spawn) are facing << 8 | action: facing 1 is
 * left and 2 right, bit 0x800 adds a hop; action 0 stands, 5 drops in, 8 stands ready to talk,
 * any other value plays that row of SoundTable.sequenceTable once (rows 1..15 face left, the same
 * rows + 15 face right).
 */
public class Sprite extends ListNode {

	// roles: how a sprite moves and draws
	private static final int STATIC = 0, CHAR = 1, MOVER = 2, PATH = 3, EFFECT = 4, ANIM = 5;

	/** Counters of the player's run: coins (1104) and tokens (1105, per screen, 5 open a gate). */
	public static int coins, tokens;
	/** Counters shown at the top right: coins and tokens brought home this trip. */
	public static int balance, shownCount;
	/**
	 * Items left on this screen; a screen that has had none counts 1, so it never completes.
	 * 0 shows the complete dialog, and GameScreen.placePlayer moves the player only while it is
	 * above 0.
	 */
	public static int remaining = 1;
	/** Energy pips drawn by paintCounters, and the flashing pip (-1 none). */
	public static int coinCount, doneCount = -1;
	/** Items collected on this screen, and the player's blink ticks. */
	public static int collected, hitTimer;
	/** Ticks the held player waits after entering a screen. */
	public static int delay;
	public static int fireLevel;
	/** Colour nibbles of a selected icon. */
	public static int highlight = 0x4C;
	/** The player's icon and colours, for drawSprite. */
	public static int playerIcon, playerColours;
	/** The player's customisation: name, colour nibbles, icon. */
	public static String savedName = "", playerName = "";
	public static int savedNibbles, savedIcon;
	/** The trigger the player can use with fire, shown by paintFocus. */
	public static Sprite hovered;
	/** A held sprite takes no input; pendingSprite waits for a menu. */
	public static Sprite heldSprite, pendingSprite;
	/** Scripts wait while this is set; it clears when no actor is busy. */
	public static Sprite focusTarget;
	public static Sprite mainSprite;
	/** The sprite whose speech line is showing. */
	private static Sprite talker;

	public boolean active = true, visible;
	public int left, top, right, bottom;
	public int posX, posY;
	/** Trigger mode and parameter (key 50), marker id (key 14), open time (key 0). */
	public int mode, param, counter;
	/** Facing: 0 left, 1 right. */
	public int facing;
	/** 0 idle, 8 ready to talk, 1 playing a row, 2 walking to a point, 3/4 actor busy, 5 dropping, 7 waiting. */
	public int state, stateTimer;
	/** The line being said; scripts wait until it clears. */
	public String pendingText;

	private int role, image, boxW, boxH, layer;
	private int row, frame, frames, period;
	private int x0, y0, range, speed, path, point, wait;
	private int vy, walkDir, targetX, textEnd;
	private boolean onGround, fireDown, touched;
	/**
	 * Up to 8 action codes can wait. queueAction drops any code beyond that.
	 */
	private int[] queue = new int[8];
	private int queued;

	public Sprite() {
		super(-1);
	}

	private Sprite(int kind, int role, int x, int y) {
		super(kind);
		this.role = role;
		posX = x0 = x;
		posY = y0 = y;
		// The 15x20 box of a character matches the body that blocked tests: x - 7 .. x + 7, and 20
		// rows up from the feet.
		if (role == CHAR) {
			boxW = 15;
			boxH = 20;
		}
		sync();
	}

	/** Adds a new sprite to the screen's list. */
	private static Sprite add(Sprite s) {
		GameScreen.mapSprites.append(s);
		return s;
	}

	private static Sprite box(int kind, int x, int y, int w, int h) {
		// The top-left corner becomes the bottom centre. For example, x 10, w 16 gives posX 18,
		// and sync then gives left 10 and right 25.
		Sprite s = new Sprite(kind, STATIC, x + w / 2, y + h - 1);
		s.boxW = w;
		s.boxH = h;
		s.sync();
		return s;
	}

	private static Sprite image(int kind, int role, int image, int x, int y) {
		Sprite s = new Sprite(kind, role, x, y);
		s.image = image;
		s.sync();
		return s;
	}

	// --- factories: scene records (ScriptRunner.buildScene) ---

	/** Record 3 and scripts: character kind standing at x, y with an action code. */
	public static Sprite spawn(int kind, int x, int y, int action) {
		Sprite s = new Sprite(kind, CHAR, x, y);
		s.setAction(action);
		return add(s);
	}

	/** Record 4: kind moving between x and x + range at speed pixels a tick (key 22 carries the player). */
	public static Sprite createMover(int kind, int x, int y, int range, int speed) {
		// The 32x8 box puts the platform's bottom centre back at x, y: posX = x - 16 + 16 and posY
		// = y - 7 + 7.
		Sprite s = box(kind, x - 16, y - 7, 32, 8);
		s.role = MOVER;
		s.range = range;
		s.speed = Math.max(speed, 1);
		return add(s);
	}

	/** Record 6: marker / actor (key 14) with id at x, y. */
	public static Sprite createPoint(int id, int x, int y) {
		Sprite s = box(14, x - 8, y - 15, 16, 16);
		s.param = id;
		return add(s);
	}

	/** Record 14: gate (key 0), a solid box; fire next to it opens it for a while. */
	public static Sprite createGate(int x, int y, int w, int h) {
		return add(box(0, x, y, w, h));
	}

	/** Record 15: image at x, y (bottom centre), layer 1 drawn over the sprites. */
	public static Sprite createDecoration(int image, int x, int y, int layer) {
		Sprite s = image(60, STATIC, image, x, y);
		s.layer = layer;
		return add(s);
	}

	/** Record 11: trigger (key 50), a 24x32 box with bottom centre x, y. */
	public static Sprite createZone(int mode, int param, int x, int y) {
		Sprite s = box(50, x - 12, y - 31, 24, 32);
		s.mode = mode;
		s.param = param;
		return add(s);
	}

	/** Record 17: character kind, hidden until activated (record 16, a token gate). */
	public static Sprite createActor(int kind, int x, int y, int action) {
		Sprite s = spawn(kind, x, y, action);
		s.active = false;
		return s;
	}

	/** Record 7: solid box (key 17), top-left x, y. */
	public static Sprite createBox(int x, int y, int w, int h) {
		return add(box(17, x, y, w, h));
	}

	/** Record 5: 16x16 block of kind at x, y (1 switch, 3 crate, 24 wall, ...). */
	public static Sprite createBlock(int kind, int x, int y) {
		return add(box(kind, x - 8, y - 15, 16, 16));
	}

	/** Record 10: kind moving along PolygonTable path from point start, waiting at each point. */
	public static Sprite createPath(int kind, int path, int speed, int start, int wait, int param) {
		// A point is 3 shorts, of which the first two are x and y. A path shorter than 3 shorts
		// puts the mover at 0, 0.
		path = DrawUtil.clamp(0, path, PolygonTable.polygons.length - 1);
		short[] p = PolygonTable.polygons[path];
		// start wraps over the points. For example, 4 points with start 6 gives point 2, which is
		// at short 6.
		int i = p.length >= 3 ? start % (p.length / 3) * 3 : 0;
		Sprite s = createMover(kind, p.length >= 3 ? p[i] : 0, p.length >= 3 ? p[i + 1] : 0, 0, speed);
		// The role is set after createMover, so updateMover follows the points instead of the
		// x0..x0 + range swing.
		s.role = PATH;
		s.path = path;
		s.point = start;
		s.wait = wait;
		s.param = param;
		return s;
	}

	/** Record 8: coin at x, y. */
	public static Sprite createCoin(int x, int y) {
		return createItem(52, x, y);
	}

	/** Record 9: collectible kind at x, y: 53 is a token, 52 and 54..58 are coins, 70 up items. */
	public static Sprite createItem(int kind, int x, int y) {
		// The image is 1105 for a token and 1104 for coins. Kinds 70 and up use column 0 of
		// lookupCode.
		return add(image(kind, STATIC, kind == 53 ? 1105 : kind >= 70 ? GameScreen.lookupCode(kind, 0) : 1104, x, y));
	}

	/** Record 12: image cycling through count images, period ticks each. */
	public static Sprite createAnimated(int image, int x, int y, int count, int period) {
		Sprite s = image(60, ANIM, image, x, y);
		s.frames = Math.max(count, 1);
		s.period = Math.max(period, 1);
		return add(s);
	}

	/** Record 13: image at x, y like a decoration. */
	public static Sprite createEffect(int image, int x, int y, int layer) {
		return createDecoration(image, x, y, layer);
	}

	// --- factories: GameScreen ---

	public static Sprite newPlayer() {
		// The player starts at 0, 0 and is placed by the caller.
		Sprite s = new Sprite(30, CHAR, 0, 0);
		mainSprite = s;
		playerName = savedName;
		playerIcon = savedIcon;
		playerColours = savedNibbles;
		coinCount = GameScreen.kills;
		// remaining restarts at 1, so a new screen cannot show the complete dialog before
		// updatePlayer has counted its items.
		remaining = 1;
		return s;
	}

	/** An item (key 70 and up) for the item list; not on the screen. */
	public static Sprite newSprite(int kind) {
		return image(kind, STATIC, GameScreen.lookupCode(kind, 0), 0, 0);
	}

	public static Sprite fromType(int kind) {
		return newSprite(kind);
	}

	/** A marker (key 14) with id, linked to a placement; not on the screen. */
	public static Sprite spawnEnd(int id, int action, int x, int y, int unused) {
		// Unlike createPoint, the marker is not added to mapSprites.
		Sprite s = box(14, x - 8, y - 15, 16, 16);
		s.param = id;
		return s;
	}

	public static Sprite spawnFixture(int kind, int x, int y, int action) {
		return spawn(kind, x, y, action);
	}

	/** A wall at home (key 42), the gate's mark: resetSpawns removes it on the next entry. */
	public static Sprite spawnBox(int x, int y, int w, int h) {
		return add(box(42, x, y, w, h));
	}

	/** A trigger (key 50) over the box x, y, w, h. */
	public static Sprite spawnBar(int mode, int x, int y, int w, int h, int param) {
		Sprite s = box(50, x, y, w, h);
		s.mode = mode;
		s.param = param;
		return add(s);
	}

	/** An effect that plays its row once and goes. */
	public static Sprite spawnEffect(int kind, int x, int y, int action) {
		return add(spawnAt(kind, x, y, action));
	}

	/** An effect for attach. */
	public static Sprite spawnAt(int x, int y) {
		// 798 & 255 is 30, so the effect plays row 30.
		return spawnAt(59, x, y, 798);
	}

	private static Sprite spawnAt(int kind, int x, int y, int action) {
		Sprite s = new Sprite(kind, EFFECT, x, y);
		// Only the low byte picks the row, clamped into the table. An effect ignores facing.
		s.row = seqIndex(action & 255);
		return s;
	}

	/** Shows this sprite, with an effect in front of it. */
	public void attach(Sprite effect) {
		active = true;
		if (effect != null) {
			insertAfter(effect);
		}
	}

	// --- statics ---

	/** A new game: default look, empty counters. */
	public static void reset() {
		savedName = playerName = "";
		savedNibbles = playerColours = 0x01;
		savedIcon = playerIcon = 0;
		coins = tokens = balance = shownCount = 0;
		remaining = 1;
		hovered = heldSprite = pendingSprite = focusTarget = null;
	}

	public static void addTokens(int n) {
		// tokens never drops below 0.
		tokens = Math.max(0, tokens + n);
	}

	/** Draws a frame with the player's icon and colours; flag 8 is a blank flicker frame. */
	public static void drawSprite(Graphics g, int imageId, int x, int y, int icon, int colours, int flags) {
		if ((flags & 8) != 0) {
			return;
		}
		drawFrame(g, imageId, x, y);
		// The icon is centred 30 pixels above the feet.
		drawIcon(g, 601, x, y - 30, icon, colours, flags);
	}

	/** Draws icon base + index centred at x, y; colours below 256 outline it in that colour. */
	public static void drawIcon(Graphics g, int base, int x, int y, int index, int colours, int flags) {
		if ((flags & 8) != 0) {
			return;
		}
		g.drawImage(base + index, x, y, 3);
		if (colours < 256) {
			// The high nibble picks the odd entry 2n + 1. For example, 0x4C gives nibble 4, which
			// is entry 9.
			g.color = Tables.colorTable[((colours >> 4) & 15) * 2 + 1];
			g.drawRect(x - 12, y - 12, 24, 24);
		}
	}

	/** A frame is placed by its LookupTable box {xOff, yOff, w, h} above the feet. */
	private static void drawFrame(Graphics g, int id, int x, int y) {
		byte[] b = LookupTable.lookup(0, id);
		if (b.length == 4) {
			// With a box, the frame's bottom-left is at x + xOff, y - yOff (anchor 36). Without
			// one, the frame sits centred on the feet (anchor 33).
			g.drawImage(id, x + b[0], y - b[1], 36);
		} else {
			g.drawImage(id, x, y, 33);
		}
	}

	private static int seqIndex(int i) {
		// An out-of-range code plays the first or last row and does not throw.
		return DrawUtil.clamp(0, i, SoundTable.sequenceTable.length - 1);
	}

	// --- saving ---

	/** Reads one sprite; a -1 kind byte gives null. */
	public static Sprite read(DataInputStream in) throws Exception {
		// The kind is stored in one signed byte. -1, the kind of a ring head, ends a list.
		int kind = in.readByte();
		if (kind == -1) {
			return null;
		}
		// The fields must be read in exactly the order write puts them. Coordinates and most
		// fields are shorts, so values outside -32768..32767 do not come back unchanged.
		Sprite s = new Sprite(kind, in.readByte(), in.readShort(), in.readShort());
		s.mode = in.readShort();
		s.param = in.readShort();
		s.counter = in.readShort();
		s.facing = in.readByte();
		s.active = in.readBoolean();
		s.image = in.readShort();
		s.boxW = in.readShort();
		s.boxH = in.readShort();
		s.layer = in.readByte();
		s.row = in.readShort();
		s.frames = in.readShort();
		s.period = in.readShort();
		s.x0 = in.readShort();
		s.y0 = in.readShort();
		s.range = in.readShort();
		s.speed = in.readShort();
		s.path = in.readShort();
		s.point = in.readShort();
		s.wait = in.readShort();
		if (kind == 30) {
			savedName = playerName = in.readUTF();
			// The nibbles are read unsigned, while the icon is read signed.
			savedNibbles = playerColours = in.readByte() & 255;
			savedIcon = playerIcon = in.readByte();
			coins = in.readShort();
			balance = in.readShort();
			shownCount = in.readShort();
			coinCount = in.readShort();
			// remaining is not saved. It restarts at 1 until the player's next update counts the
			// items.
			remaining = 1;
			mainSprite = s;
		}
		// The box, motion and state are not saved. sync rebuilds the box, and the sprite starts
		// idle.
		s.sync();
		return s;
	}

	public void write(DataOutputStream out) throws Exception {
		// Any change here needs the same change in read. Only key 30 adds the player block after
		// wait.
		out.writeByte(key);
		out.writeByte(role);
		out.writeShort(posX);
		out.writeShort(posY);
		out.writeShort(mode);
		out.writeShort(param);
		out.writeShort(counter);
		out.writeByte(facing);
		out.writeBoolean(active);
		out.writeShort(image);
		out.writeShort(boxW);
		out.writeShort(boxH);
		out.writeByte(layer);
		out.writeShort(row);
		out.writeShort(frames);
		out.writeShort(period);
		out.writeShort(x0);
		out.writeShort(y0);
		out.writeShort(range);
		out.writeShort(speed);
		out.writeShort(path);
		out.writeShort(point);
		out.writeShort(wait);
		if (key == 30) {
			out.writeUTF(savedName);
			out.writeByte(savedNibbles);
			out.writeByte(savedIcon);
			out.writeShort(coins);
			out.writeShort(balance);
			out.writeShort(shownCount);
			out.writeShort(coinCount);
		}
	}

	// --- state ---

	/** Moves the box to posX, posY. */
	public void sync() {
		int w = boxW, h = boxH;
		// With no box size, the image size is used. For example, a 20x30 image at 100, 200 gives
		// left 90, right 109, top 171 and bottom 200.
		if (w == 0 && image > 0) {
			w = Graphics.imageWidth(image);
			h = Graphics.imageHeight(image);
		}
		// The box is inclusive: right = left + w - 1 and top = posY - h + 1.
		left = posX - w / 2;
		right = left + w - 1;
		bottom = posY;
		top = posY - h + 1;
	}

	/** Whether this sprite overlaps GameScreen's probe rectangle. */
	public boolean inProbe() {
		// Inactive sprites are never in the probe. All edges are inclusive.
		return active && left <= GameScreen.probeX1 && right >= GameScreen.probeX0
				&& top <= GameScreen.probeY1 && bottom >= GameScreen.probeY0;
	}

	private boolean touches(Sprite s) {
		return s.left <= right && s.right >= left && s.top <= bottom && s.bottom >= top;
	}

	public boolean isHeld() {
		return this == heldSprite || this == pendingSprite;
	}

	public int anchorX() {
		byte[] a = LookupTable.lookup(1, frameId());
		return posX + (a.length == 2 ? a[0] : 0);
	}

	public int anchorY() {
		byte[] a = LookupTable.lookup(1, frameId());
		return posY - (a.length == 2 ? a[1] : 0);
	}

	public void placeAt(int x, int y, int action) {
		posX = x0 = x;
		posY = y0 = y;
		vy = 0;
		walkDir = 0;
		queued = 0;
		setAction(action);
		sync();
		// Arriving home turns the trip's takings into score: the score box (ShopItem kind 8) uses
		// them up.
		if (this == GameScreen.player && GameScreen.screen == 1 && balance + shownCount > 0) {
			GameScreen.checkFinish(false);
		}
	}

	public void restart() {
		placeAt(x0, y0, 0);
	}

	/** Back to the sprite's first state (an actor stops its animation). */
	public void wake() {
		state = stateTimer = 0;
		frame = 0;
		queued = 0;
	}

	public void activate() {
		active = true;
		state = 0;
	}

	public void remove() {
		// The sprite is unlinked only while the previous node still points to it, so a second
		// remove leaves the list as it is.
		if (prev.next == this) {
			unlink();
		}
		if (focusTarget == this) {
			focusTarget = null;
		}
	}

	public void setAction(int code) {
		queued = 0;
		startAction(code);
	}

	public void queueAction(int code) {
		// An action starts at once only when the sprite is idle or ready to talk and nothing is
		// queued. Otherwise it waits its turn.
		if ((state == 0 || state == 8) && queued == 0) {
			startAction(code);
		} else if (queued < queue.length) {
			queue[queued++] = code;
		}
	}

	private void startAction(int code) {
		// Bits 8 and 9 give facing - 1. A value of 0 keeps the current facing.
		int dir = (code >> 8) & 3;
		if (dir != 0) {
			facing = dir - 1;
		}
		int act = code & 255;
		frame = 0;
		// A hop starts only on the ground, and it is lower than the -10 of a jump.
		if ((code & 0x800) != 0 && onGround) {
			vy = -6;
		}
		// Actions 0, 5 and 8 are states in themselves. Any other action plays a row as state 1.
		state = act == 0 || act == 8 || act == 5 ? act : 1;
		// Rows 0..15 move up by 15 when facing right. For example, 0x203 faces right and plays row
		// 18.
		row = seqIndex(act <= 15 && facing == 1 ? act + 15 : act);
	}

	/** Walk to x (characters) or go to x, y (others). */
	public void moveTo(int x, int y, int speed) {
		// Non-characters jump straight to the point, while characters walk there over the next
		// ticks.
		if (role != CHAR) {
			posX = x;
			posY = y;
			sync();
			return;
		}
		targetX = x;
		// A speed of 0 or less walks at 3 pixels a tick.
		this.speed = speed > 0 ? speed : 3;
		state = 2;
	}

	public void idle() {
		walkDir = 0;
		if (state == 2) {
			state = 0;
		}
	}

	public void stopMoving() {
		idle();
	}

	/** Busy for n ticks. */
	public void delay(int n) {
		state = 7;
		stateTimer = n;
	}

	public void pulse(int n) {
		// The blink lasts n / 16 ticks. For example, 64 gives 4 ticks.
		hitTimer = n >> 4;
	}

	/** A switch (key 1) bumped by the player: it opens the gates on its next update. */
	public void trigger() {
		if (mode == 0) {
			mode = 1;
			// stateTimer 1 marks an opening that update carries out on its next pass.
			stateTimer = 1;
		}
	}

	/** After loading: a platform goes on from where it was. */
	public void start() {
		stateTimer = 0;
		sync();
	}

	// --- speech ---

	public void say(String text) {
		if (text == null) {
			setText(null);
			GameScreen.showStatus(null, false);
			return;
		}
		pendingText = text;
		// The line ends showStatus's returned ticks + 5 after now. update compares the difference
		// with 0, so the test still holds when frameCount wraps.
		textEnd = GameCanvas.frameCount + GameScreen.showStatus(text, false) + 5;
		// update times out the line of the latest speaker only.
		talker = this;
	}

	public void setText(String text) {
		pendingText = text;
		// An end of now makes update clear the text on its next pass, if this sprite is the
		// talker.
		textEnd = GameCanvas.frameCount;
	}

	// --- input ---

	/** The player reads the keys: arrows walk and jump, fire uses what is in reach. */
	public void interact() {
		// Fire counts only when it is the only key held.
		boolean fire = GameCanvas.keyMask == 16;
		walkDir = 0;
		// There is no input while a script runs, while held, or during an action or walk.
		if (!ScriptRunner.isRunning() && heldSprite != this && (state == 0 || state == 8)) {
			if (DrawUtil.readDirection()) {
				walkDir = DrawUtil.dirX;
				if (DrawUtil.dirY < 0 && onGround) {
					// A jump starts only on the ground.
					vy = -10;
				}
			}
			// fireDown keeps fire held over several ticks to a single use.
			if (fire && !fireDown) {
				use();
			}
		}
		fireDown = fire;
	}

	private void use() {
		// A hole at home, where holeEntry is not 0, leads on to its entry.
		if (hovered != null && hovered.key == 14) {
			GameScreen.setEntry(GameScreen.holeEntry(hovered));
			return;
		}
		if (hovered != null) {
			GameScreen.runEvent(hovered);
			return;
		}
		// A switch or crate in front: the switch is pressed, the crate breaks.
		Sprite s = GameScreen.findSpriteInRect(this, facing == 1 ? posX : posX - 40, posY - 40, 40, 48);
		if (s != null) {
			if (s.key == 1) {
				s.trigger();
			} else {
				// Anything else found there breaks: it is hidden and leaves an effect.
				s.mode = 1;
				s.active = false;
				spawnEffect(59, s.posX, s.posY, 798);
			}
		}
		// Gates next to the player open.
		GameScreen.setProbeRect(posX - 32, posY - 40, 64, 48);
		GameScreen.setDelayAll(60);
	}

	// --- update ---

	public void update() {
		// Every sprite's update checks the shared talker, so the line clears even if the speaker
		// itself is not updated.
		if (talker != null && talker.pendingText != null && GameCanvas.frameCount - talker.textEnd >= 0) {
			talker.pendingText = null;
		}
		// && binds before ||. State 3 counts up and ends after 17 ticks, while states 4 and 7
		// count stateTimer down to 0.
		if (state == 3 && ++stateTimer >= 17 || (state == 4 || state == 7) && --stateTimer <= 0) {
			state = 0;
		}
		switch (role) {
			case CHAR:
				updateChar();
				break;
			case MOVER:
			case PATH:
				updateMover();
				break;
			case EFFECT:
				// The effect goes once the frame passes its row's frame count. For example, 6
				// shorts are 3 frames, so it is removed on the third update.
				if (++frame * 2 >= SoundTable.sequenceTable[row].length) {
					remove();
				}
				break;
		}
		// A gate stays open while the player is in it.
		if (key == 0 && counter > 0 && !(counter == 1 && GameScreen.player != null && touches(GameScreen.player))) {
			counter--;
		}
		// A pressed switch opens every gate, then springs back.
		if (key == 1 && mode == 1) {
			if (stateTimer == 1) {
				stateTimer = 0;
				// The switch holds param ticks, or 100 when param is 0 or less. The probe covers
				// 65536 pixels each way, which reaches every gate.
				counter = param > 0 ? param : 100;
				GameScreen.setProbeRect(0, 0, 1 << 16, 1 << 16);
				GameScreen.setDelayAll(counter);
			} else if (counter > 0) {
				counter--;
			} else if (GameScreen.player == null || !touches(GameScreen.player)) {
				mode = 0;
			}
		}
		// The box is updated before updatePlayer runs, so touches sees this tick's positions.
		sync();
		if (this == GameScreen.player) {
			updatePlayer();
		}
	}

	/** On the title screen: one more animation step. */
	public void step() {
		frame++;
	}

	private void updateChar() {
		// Queued actions run only once the sprite is idle or ready to talk.
		if ((state == 0 || state == 8) && queued > 0) {
			nextAction();
		}
		int dx = 0;
		if (state == 1) {
			short[] r = SoundTable.sequenceTable[row];
			if (frame * 2 + 1 < r.length) {
				// offsets pack dx << 8 plus a signed dy; the dy is left to gravity
				dx = (r[frame * 2 + 1] + 128) >> 8;
				frame++;
			} else {
				nextAction();
			}
		} else if (state == 2) {
			int d = targetX - posX;
			dx = DrawUtil.clamp(-speed, d, speed);
			// The step is clamped to speed, so the walker never overshoots the target.
			if (d == 0) {
				state = 0;
			} else {
				facing = d > 0 ? 1 : 0;
				frame++;
			}
		} else if (walkDir != 0) {
			// Walking moves 4 pixels a tick, and setting state 0 ends ready-to-talk.
			dx = walkDir * 4;
			facing = walkDir > 0 ? 1 : 0;
			state = 0;
			frame++;
		}
		// A wall ends a walk to a point, so the walker does not keep pushing against it.
		if (dx != 0 && !walk(dx) && state == 2) {
			state = 0;
		}
		fall();
		// A drop-in ends on landing.
		if (state == 5 && onGround) {
			state = 0;
		}
	}

	/** Starts the next queued action, or stands. */
	private void nextAction() {
		if (queued > 0) {
			startAction(queue[0]);
			// The rest of the queue shifts one place left.
			System.arraycopy(queue, 1, queue, 0, --queued);
		} else {
			state = 0;
			frame = 0;
		}
	}

	private void fall() {
		// Falling speeds up by 1 a tick, to 8 at most. It moves one pixel at a time, so it cannot
		// pass through a floor.
		if (vy < 8) {
			vy++;
		}
		// onGround is true only when a downward step is blocked.
		onGround = false;
		for (int i = 0; i < vy; i++) {
			if (blocked(posX, posY + 1, false)) {
				onGround = true;
				vy = 0;
				return;
			}
			posY++;
		}
		for (int i = 0; i > vy; i--) {
			if (blocked(posX, posY - 1, false)) {
				vy = 0;
				return;
			}
			posY--;
		}
	}

	/** Walks dx pixels, climbing steps up to 4 pixels; false when a wall stops it. */
	private boolean walk(int dx) {
		int s = dx > 0 ? 1 : -1;
		for (; dx != 0; dx -= s) {
			int up = 0;
			// The walker tries its own height and then up to 4 pixels higher. A step of 5 or more
			// stops it.
			while (up <= 4 && blocked(posX + s, posY - up, true)) {
				up++;
			}
			if (up > 4) {
				return false;
			}
			posX += s;
			posY -= up;
		}
		return true;
	}

	/** Whether the body (15x20 above x, y) would hit the map, a solid sprite or an edge. */
	private boolean blocked(int x, int y, boolean sideways) {
		// The map edges are solid. The body is 15 wide around x and is clipped at the top of the
		// map.
		if (x - 7 < 0 || x + 7 >= GameScreen.instance.width || y < 0 || y >= GameScreen.instance.height) {
			return true;
		}
		int y0 = Math.max(y - 19, 0);
		// probeSkip keeps the sprite from blocking itself.
		GameScreen.probeSkip = this;
		// the player walking into a switch presses it
		GameScreen.probeEdit = sideways && this == GameScreen.player;
		return GameScreen.probeRect(x - 7, y0, 15, y - y0 + 1);
	}

	private void updateMover() {
		// A platform waits out stateTimer at each point before it moves on.
		if (stateTimer > 0 && state == 0) {
			stateTimer--;
			return;
		}
		short[] p = PolygonTable.polygons[path];
		int tx = posX, ty = posY;
		if (role == PATH && p.length >= 3) {
			// point wraps over the path's p.length / 3 points.
			point %= p.length / 3;
			tx = p[point * 3];
			ty = p[point * 3 + 1];
		} else if (role == MOVER) {
			// A plain mover heads to x0 + range while facing 0 and back to x0 while facing 1.
			// Arrival flips the facing.
			tx = facing == 1 ? x0 : x0 + range;
		}
		int nx = DrawUtil.approach(posX, tx, speed);
		int ny = DrawUtil.approach(posY, ty, speed);
		// the player standing on a platform rides with it
		Sprite pl = GameScreen.player;
		// The rider's feet must be exactly 1 pixel above the top and overlap the platform
		// sideways. The rider moves by the same step before the platform does, and walk still
		// stops it at walls.
		if (key == 22 && pl != null && pl.posY + 1 == top && pl.right >= left && pl.left <= right) {
			pl.posY += ny - posY;
			pl.walk(nx - posX);
			pl.sync();
		}
		posX = nx;
		posY = ny;
		if (nx == tx && ny == ty) {
			point++;
			facing ^= 1;
			// The mover waits for wait ticks at every point it reaches.
			stateTimer = wait;
		}
	}

	/** The player: hold, blink, items, triggers, the level count and the script focus. */
	private void updatePlayer() {
		if (delay > 0) {
			delay--;
		}
		// A held player is let go once delay reaches 0.
		if (delay == 0 && heldSprite == this) {
			heldSprite = null;
		}
		if (hitTimer > 0) {
			hitTimer--;
		}
		ListNode head = GameScreen.mapSprites;
		Sprite event = null;
		boolean busy = false;
		int items = 0;
		hovered = null;
		for (Sprite s = (Sprite) head.next; s != head; s = (Sprite) s.next) {
			// Inactive sprites are never touched.
			boolean in = s.active && touches(s);
			if (s.state == 3 || s.state == 4) {
				busy = true;
			}
			// Kinds 52..58 are taken on touch. Those out of reach count as left on the screen.
			if (s.key >= 52 && s.key <= 58) {
				if (in) {
					collect(s);
				} else {
					items++;
				}
			} else if (s.key == 50) {
				// doors (0) and token gates (7) wait for fire; others run on entering
				if (in && (s.mode == 0 || s.mode == 7)) {
					hovered = s;
				} else if (in && !s.touched && s.mode != 5 && event == null && heldSprite != this
						&& !ScriptRunner.isRunning()) {
					event = s;
				}
				// touched keeps a trigger from running again while the player stays in it. Mode 5
				// never runs on entering.
				s.touched = in;
			} else if (s.key >= 70 && in && GameScreen.screen != -1) {
				// an item found in the world (not the burrow's) is taken the way script opcode 17 gives one
				s.remove();
				Sprite item = fromType(s.key);
				GameScreen.itemList.append(item);
				GameScreen.setUnlocked(item.key);
				MenuItem.createIcon(Strings.get(96), item);
			} else if (s.key == 14 && in && GameScreen.holeEntry(s) != 0) {
				// an open hole at home waits for fire, as a door does
				hovered = s;
			}
		}
		// For example, 0 items left after collecting 3 gives 0, which completes the screen.
		remaining = items > 0 || collected > 0 ? items : 1;
		// Focus clears once no sprite is in state 3 or 4.
		if (focusTarget != null && !busy) {
			focusTarget = null;
		}
		// At most one trigger runs a tick, and only after the scan has finished.
		if (event != null) {
			GameScreen.runEvent(event);
		}
	}

	private void collect(Sprite s) {
		s.remove();
		collected++;
		if (s.key == 53) {
			tokens++;
			GameScreen.addFloater(s.posX - GameScreen.camX, s.posY - GameScreen.camY - 8, 0);
		} else {
			coins++;
			balance++;
		}
	}

	// --- painting ---

	/** The frame to draw, or 0 for none. */
	private int frameId() {
		// Right-facing rows sit 15 above the left-facing ones.
		int side = facing == 1 ? 15 : 0;
		short[] r;
		switch (role) {
			case CHAR:
				if (state == 1) {
					r = SoundTable.sequenceTable[row];
					// The frame is held at the last one, so a finished row keeps showing its end.
					return r[Math.min(frame, r.length / 2 - 1) * 2];
				}
				if (!onGround && vy != 0) {
					// In the air, the sprite shows the first frame of row 10, or row 25 when
					// facing right.
					return SoundTable.sequenceTable[10 + side][0];
				}
				// Row 4 is walking and row 1 standing. Their frames loop.
				r = SoundTable.sequenceTable[(walkDir != 0 || state == 2 ? 4 : 1) + side];
				return r[frame % (r.length / 2) * 2];
			case EFFECT:
				r = SoundTable.sequenceTable[row];
				return r[Math.min(frame, r.length / 2 - 1) * 2];
			case ANIM:
				// The frame steps every period ticks over image .. image + frames - 1. For
				// example, frameCount 17, period 5 and 3 frames give image + 0.
				return image + GameCanvas.frameCount / period % frames;
			default:
				return image;
		}
	}

	public void paint(Graphics g) {
		// On odd hitTimer ticks the player is not drawn, which makes the blink.
		if (!active || layer == 1 || this == GameScreen.player && (hitTimer & 1) != 0) {
			return;
		}
		// triggers other than doors and token gates are not seen
		if (key == 50 && mode != 0 && mode != 7 || key == 0 && counter > 0) {
			return;
		}
		int id = frameId();
		if (id > 0) {
			drawFrame(g, id, posX - GameScreen.camX, posY - GameScreen.camY);
		} else {
			// A sprite with no frame shows its box outline, coloured by state and kind.
			g.color = state == 3 || state == 4 ? 0xFFE060 : key == 50 ? 0x60A0FF : key == 1 && mode != 0 ? 0x60FF60 : 0xC08040;
			g.drawRect(left - GameScreen.camX, top - GameScreen.camY, right - left, bottom - top);
		}
	}

	/** Drawn over the front tiles: layer 1 images and a mark over a speaker. */
	public void paintOverlay(Graphics g) {
		if (!active) {
			return;
		}
		if (layer == 1) {
			drawFrame(g, frameId(), posX - GameScreen.camX, posY - GameScreen.camY);
		}
		if (pendingText != null) {
			g.color = 0xFFFFFF;
			g.fillRect(posX - GameScreen.camX - 2, top - GameScreen.camY - 8, 5, 5);
		}
	}

	/** An arrow over the trigger fire will use. */
	public void paintFocus(Graphics g) {
		// The arrow bobs up and down with the frame count.
		g.drawImage(1089, posX - GameScreen.camX, top - GameScreen.camY - 2 - DrawUtil.triangleWave(GameCanvas.frameCount, 4), 33);
	}

	/** Draws at screen x, y (bottom centre), for boxes and previews. */
	public void paint(Graphics g, int x, int y) {
		int id = frameId();
		if (id > 0) {
			drawFrame(g, id, x, y);
		} else {
			g.color = 0xC08040;
			g.drawRect(x - 8, y - 16, 16, 16);
		}
	}

	public void draw(Graphics g, int x, int y) {
		paint(g, x, y);
	}

	/** An item's name; characters have none. */
	public String getLabel() {
		return key >= 70 ? Strings.get(GameScreen.lookupCode(key, 1)) : "";
	}

	public String getName() {
		return getLabel();
	}
}
