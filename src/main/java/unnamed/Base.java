package unnamed;

/**
 * One row of a Panel: a menu, a text block, a text field or a shop box. Panel.layoutItems gives
 * fixed rows their prefHeight and hands the remaining height to the last stretch row.
 */
public class Base {

	/** Next row in the panel, or null for the last one. */
	public Base next;

	/** Layout size of the row. */
	public int width, height;

	/** Height a fixed row asks for. */
	public int prefHeight;

	/** Full height of the row's content; a stretch row may show less and scroll. */
	public int contentHeight;

	/** Part of the content a stretch row shows. */
	public int visibleHeight;

	/** Whether the row takes the height left over by the fixed rows. */
	public boolean stretch;

	/** Draws the row with its top-left corner at x, y. */
	public void paint(Graphics g, int x, int y) {
	}

	/** Reacts to the current key state; returns whether the key was used. */
	public boolean handleInput() {
		// Rows that do not override this never use a key.
		return false;
	}

	/** Called once a frame while the panel is open. */
	public void tick() {
	}

	/** Gives a stretch row the height that is left over. */
	public void stretchTo(int available) {
	}

	/** Called once the panel has its final size. */
	public void commitLayout() {
	}
}
