package com.dorrenix.minifc.miniawt;

/**
 * FIFO of packed events, posted from the UI thread and the message loop, polled by the loop.
 */
class EventQueue {
	private long[] events = new long[64];
	private int head;
	private int count;

	/**
	 * The data word goes in the high 32 bits, the type and the low 16 bits of extend in the low
	 * 32. The type is at least 1, so no event is 0.
	 */
	static long createEvent(int type, int extend, int data) {
		return ((long) data << 32) | ((type << 16 | (extend & 0xFFFF)) & 0xFFFFFFFFL);
	}

	synchronized void postEvent(long ev) {
		int n = events.length;
		if (count == n) {
			long[] grown = new long[n << 1];
			for (int i = 0; i < n; i++)
				grown[i] = events[(head + i) % n];
			events = grown;
			head = 0;
		}
		events[(head + count) % events.length] = ev;
		count++;
	}

	/** Removes and returns the oldest event, or 0 when the queue is empty. */
	synchronized long poll() {
		if (count == 0)
			return 0;
		long ev = events[head];
		head = (head + 1) % events.length;
		count--;
		return ev;
	}

	synchronized void clear() {
		head = 0;
		count = 0;
	}
}
