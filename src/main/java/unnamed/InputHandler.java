/*
 * Queues key presses and releases in a 64-slot ring buffer and folds them into bitmasks of held
 * and newly pressed keys, looked up through the parallel keys and masks arrays. pressKey and
 * releaseKey enqueue events, and getState drains up to repeatCount of them per call, running the
 * onPress and onRelease hooks. A requested reset empties the queue instead. When isBlocked holds,
 * pause sets the static paused flag, which stops input and most drawing until a release runs the
 * deferred resume.
 */
package unnamed;

import vallevel.Framework;

public abstract class InputHandler {
	public static boolean paused = false;
	private boolean pending = false;
	private boolean deferred = false;
	private int[] keys;
	private long[] masks;
	private long pendingMask = 0;
	private long heldMask = 0;
	/**
	 * Integer.MAX_VALUE turns off expiry in dropExpired.
	 */
	private int repeatDelay = Integer.MAX_VALUE;
	public int repeatCount = 1;
	// ring buffer of queued key events
	private int[] queueCodes = new int[64];
	private byte[] queueActions = new byte[64];
	private long[] queueTimes = new long[64];
	/**
	 * One slot always stays empty so that head equal to tail means empty, which caps the queue at
	 * 63 events.
	 */
	private int queueHead = 0;
	private int queueTail = 0;
	private boolean resetRequested = false;

	public void onStart() {
	}

	public final void pause() {
		if (isBlocked(null)) {
			deferred = false;
			paused = true;
		}
		// pending is cleared first, so when Framework.singleLocale is set, dispatch may still draw
		// while paused.
		pending = false;
		DemoManager.haltTiming();
		if (!Framework.singleLocale) {
			pending = true;
		}
	}

	public void onResume() {
		DemoManager.timerHalted = false;
	}

	private void resumeDeferred() {
		if (deferred) {
			paused = false;
			requestReset();
			onResume();
		}
		DemoManager.timerHalted = false;
	}

	public final void resume() {
		if (isBlocked(null)) {
			// While blocked, the resume is deferred until a release arrives during a pause and is
			// run by resumeDeferred.
			deferred = true;
			return;
		}
		requestReset();
		onResume();
	}

	public void onExit() {
	}

	public int getKeyDelay(int key) {
		return Integer.MAX_VALUE;
	}

	public final long getMask(int key) {
		if (keys == null)
			return 0;
		long result = 0;
		for (int i = 0; i < keys.length; i++) {
			if (key == keys[i]) {
				// A key listed more than once gets its masks OR-ed, so masks 1 and 4 give 5. An
				// unlisted key gives 0.
				result |= masks[i];
			}
		}
		return result;
	}

	public final void clearQueue() {
		queueTail = 0;
		queueHead = 0;
		pendingMask = 0;
		heldMask = 0;
	}

	public final void requestReset() {
		resetRequested = true;
	}

	private static int nextIndex(int index) {
		index++;
		return index % 64;
	}

	// action 1 is a press, action 2 a release
	private void processHead(boolean dispatchNow) {
		int code = queueCodes[queueHead];
		byte action = queueActions[queueHead];
		long mask = getMask(code);
		switch (action) {
			case 1:
				heldMask |= mask;
				if (dispatchNow) {
					pendingMask |= mask;
					onPress(code);
				}
				break;
			case 2:
				heldMask &= ~mask;
				if (dispatchNow) {
					onRelease(code);
				}
				else {
					// Without dispatch, a release also drops the key's bits from pendingMask.
					pendingMask &= ~mask;
				}
				break;
		}
		queueHead = nextIndex(queueHead);
	}

	private void dropExpired() {
		if (repeatDelay == Integer.MAX_VALUE)
			return;
		while (queueHead != queueTail) {
			// An event expires once its age reaches repeatDelay. With a delay of 200 and an event
			// queued at 1000, it is applied silently from 1200.
			if (queueTimes[queueHead] + repeatDelay > System.currentTimeMillis())
				break;
			processHead(false);
		}
	}

	private void enqueue(int code, byte action) {
		long now = System.currentTimeMillis();
		dropExpired();
		int next = nextIndex(queueTail);
		// When the buffer is full, the new event is dropped.
		if (next != queueHead) {
			queueCodes[queueTail] = code;
			queueActions[queueTail] = action;
			queueTimes[queueTail] = now;
			queueTail = next;
		}
	}

	private void processQueue() {
		if (resetRequested) {
			// A reset discards the queued events without running any hooks, and only this one call
			// is skipped.
			clearQueue();
			resetRequested = false;
			return;
		}
		dropExpired();
		int count = repeatCount;
		while (queueHead != queueTail && count-- > 0) {
			processHead(true);
		}
		// pendingMask marks fresh presses only while this call's hooks run.
		pendingMask = 0;
	}

	public final int getState(int key) {
		if (paused)
			return 100;
		processQueue();
		return getKeyDelay(key);
	}

	public final void dispatch(Graphics g) {
		if (paused) {
			if (!pending && !isBlocked(g)) {
				handle(g);
			}
			return;
		}
		handle(g);
	}

	public abstract void handle(Graphics g);

	public boolean isBlocked(Graphics g) {
		return false;
	}

	public static boolean isEnabled() {
		return true;
	}

	public void onPress(int key) {
	}

	public final void pressKey(int key) {
		if (isBlocked(null) && paused)
			return;
		enqueue(key, (byte) 1);
	}

	public void onRelease(int key) {
	}

	public final void releaseKey(int key) {
		// A release during a blocked pause is not queued, and it runs the deferred resume instead.
		if (isBlocked(null) && paused) {
			if (isEnabled()) {
				resumeDeferred();
			}
			return;
		}
		enqueue(key, (byte) 2);
	}

	public static void quit() {
		Framework.quit();
	}

	public static String getProperty(String key) {
		String result = null;
		try {
			result = Framework.instance.getAppProperty(key);
			// Falls back to the system property. Any exception leaves null.
			if (result == null) {
				result = System.getProperty(key);
			}
		}
		catch (Exception ignored) {
		}
		return result;
	}

	public void copyBytes(byte[] dest, int offset, int size, int unused, int resourceId) {
		byte[] src = AppLoader.readRecord(resourceId);
		// At most size bytes are copied, and a shorter record leaves the rest of dest untouched.
		System.arraycopy(src, 0, dest, offset, Math.min(src.length, size));
	}
}
