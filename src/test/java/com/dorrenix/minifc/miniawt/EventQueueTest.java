package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventQueueTest {
	/** Events come out in the order posted, across the queue's growth, then 0 when empty. */
	@Test
	public void pollKeepsOrderAcrossGrowthAndGivesZeroWhenEmpty() {
		EventQueue queue = new EventQueue();
		for (int i = 0; i < 40; i++)
			queue.postEvent(EventQueue.createEvent(2, 3, i));
		for (int i = 0; i < 30; i++)
			queue.poll();
		for (int i = 40; i < 150; i++)
			queue.postEvent(EventQueue.createEvent(2, 3, i));
		for (int i = 30; i < 150; i++) {
			long ev = queue.poll();
			// the loop's decoding
			assertEquals(2, ((int) ev) >> 16);
			assertEquals(3, (int) ev & 0xFFFF);
			assertEquals(i, (int) (ev >> 32));
		}
		assertEquals(0, queue.poll());
	}
}
