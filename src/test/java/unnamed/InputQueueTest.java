/*
 * Drives InputHandler directly, without the emulator, through Recorder, which logs each key the
 * handler dispatches and lets a test decide whether input counts as blocked. Each test queues keys
 * with pressKey or releaseKey, runs updates with getState, then checks the recorded presses and
 * the static paused flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The key queue and blocking rules of InputHandler that every key goes through. */
public class InputQueueTest {

	static class Recorder extends InputHandler {
		Vector presses = new Vector();
		boolean blocked;

		public void handle(Graphics g) {
		}

		public void onPress(int key) {
			presses.addElement(new Integer(key));
		}

		/**
		 * Answers from the field, so a test chooses whether a pause blocks input.
		 */
		public boolean isBlocked(Graphics g) {
			return blocked;
		}
	}

	@Test
	public void theQueueHoldsSixtyThreeKeysAndDispatchesRepeatCountPerUpdate() {
		Recorder input = new Recorder();
		// Seventy presses overflow the queue; the assertions below show that only keys 0 to 62 are
		// kept.
		for (int i = 0; i < 70; i++) {
			input.pressKey(i);
		}
		input.getState(0);
		assertEquals("one key per update by default", 1, input.presses.size());
		// The first update took key 0, leaving 62 queued; a repeatCount of 100 lets one update
		// dispatch all of them, for 63 in total.
		input.repeatCount = 100;
		input.getState(0);
		assertEquals("the 64th and later keys were dropped", 63, input.presses.size());
		assertEquals(new Integer(62), input.presses.lastElement());
	}

	@Test
	public void aResetDiscardsQueuedKeys() {
		Recorder input = new Recorder();
		input.repeatCount = 100;
		input.pressKey(1);
		// The reset is requested before any update runs, so even two updates allowed 100 keys each
		// record nothing.
		input.requestReset();
		input.getState(0);
		input.getState(0);
		assertEquals(0, input.presses.size());
	}

	@Test
	public void aBlockedPauseDropsKeysUntilAReleaseAfterTheResume() {
		Recorder input = new Recorder();
		input.blocked = true;
		input.pause();
		assertTrue(InputHandler.paused);
		input.pressKey(5);
		assertEquals("paused updates wait 100 ms", 100, input.getState(0));
		input.resume();
		assertTrue("the resume waits for a key", InputHandler.paused);
		// The release of key 5, pressed while blocked, is what clears paused; the press itself
		// never reaches onPress.
		input.releaseKey(5);
		assertFalse(InputHandler.paused);
		input.getState(0);
		assertEquals("the key pressed while blocked was dropped", 0, input.presses.size());
	}
}
