package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A placed object with an optional linked sprite.
 */
public final class Placement {

	/**
	 * Position. Written as bytes in the save format.
	 */
	public int x, y;
	/**
	 * Size of this object.
	 */
	public int width, height;
	/**
	 * Kind of thing.
	 */
	public int kind;

	/**
	 * Linked sprite, may be null.
	 */
	public Sprite link;

	/**
	 * Width and height are always reset to 2 here, so an object built by read() is always 2 by 2.
	 * The link starts null, and this constructor does not sync it.
	 */
	public Placement(int x, int y, int kind) {
		this.x = x;
		this.y = y;
		width = 2;
		height = 2;
		this.kind = kind;
		link = null;
	}

	/**
	 * Moving the object also repositions its linked sprite, if any.
	 */
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		syncLink();
	}

	/**
	 * x, y and kind are written as single bytes, so only their low 8 bits survive. A missing link
	 * is stored as a -1 byte in the slot where the link data would go.
	 */
	public final void write(DataOutputStream out) throws Exception {
		out.writeByte(x);
		out.writeByte(y);
		out.writeByte(kind);
		if (link != null) {
			link.write(out);
		} else {
			out.writeByte(-1);
		}
	}

	public static Placement read(DataInputStream is) throws Exception {
		// readByte is signed, so a stored value above 127 comes back negative.
		Placement pt = new Placement(is.readByte(), is.readByte(), is.readByte());
		pt.link = Sprite.read(is);
		return pt;
	}

	/**
	 * Calculate linked object position.
	 */
	private void syncLink() {
		if (link == null) {
			return;
		}
		// Grid cell is 48 pixels. With x=3, y=1 and the default 2 by 2 size, the sprite goes to
		// 145 horizontally and 46 vertically.
		final int screenX = x * 48 + width / 2;
		final int screenY = y * 48 + height - 4;
		link.posX = screenX;
		link.posY = screenY;
		// generate onscreen coordinates
		link.update();
	}

}
