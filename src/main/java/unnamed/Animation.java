package unnamed;

import java.io.DataInputStream;

/**
 * A reel of frames. Its data record holds a byte count of sequences; each sequence is a byte
 * count of frames, and each frame a short image offset and a short length. A position along a
 * sequence picks the frame that covers it.
 */
public final class Animation {

	private short[][] frames;
	private int imageBase;

	public Animation(int dataId, int imageBase) {
		this.imageBase = imageBase;
		try {
			DataInputStream in = new DataInputStream(AppLoader.openStream(dataId));
			// The count byte is read signed, so a value of 128 or more gives a negative array
			// size, which the catch turns into the fallback.
			frames = new short[in.readByte()][];
			for (int s = 0; s < frames.length; s++) {
				// There are two shorts per frame: the even index is the image offset and the odd
				// index the length. For example, 3 frames take 6 shorts.
				frames[s] = new short[in.readByte() * 2];
				for (int i = 0; i < frames[s].length; i++) {
					frames[s][i] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			// On any read failure there is one empty sequence. Sequence 0 then has size 0 and
			// draws nothing.
			frames = new short[1][0];
		}
	}

	/** Length of a sequence: the sum of its frame lengths. */
	public final int getSize(int sequence) {
		int size = 0;
		for (int i = 1; i < frames[sequence].length; i += 2) {
			size += frames[sequence][i];
		}
		return size;
	}

	/** Draws the frame at pos of a sequence centred on x, y. */
	public final void draw(Graphics g, int sequence, int pos, int x, int y, int flags) {
		short[] seq = frames[sequence];
		for (int i = 0; i < seq.length; i += 2) {
			// A pos at or past the sequence's total length matches no frame, and nothing is drawn.
			if (pos < seq[i + 1]) {
				g.drawImage(imageBase + seq[i], x, y, 3);
				return;
			}
			pos -= seq[i + 1];
		}
	}
}
