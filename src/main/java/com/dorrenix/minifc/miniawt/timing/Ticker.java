package com.dorrenix.minifc.miniawt.timing;

/**
 * Frame clock of a window: the time between frames, and an idle task due about once a second.
 */
public class Ticker {
	/** Seconds between the last two ticks. */
	public float interval;
	/** Milliseconds between idle tasks. */
	public int idleTaskInterval = 1000;

	private long lastTickTime;
	private long lastIdleTime;
	private int frames;
	private float fps;

	public Ticker() {
		reset();
	}

	/** Counting starts again from now; the frame rate is kept until the next idle task. */
	public void reset() {
		lastTickTime = lastIdleTime = System.currentTimeMillis();
		interval = 0;
		frames = 0;
	}

	/**
	 * Called once a frame. Returns true when idleTaskInterval has passed since the last idle task
	 * (or reset), which also updates the frame rate.
	 */
	public boolean tick() {
		long now = System.currentTimeMillis();
		interval = (now - lastTickTime) * 0.001F;
		lastTickTime = now;
		frames++;
		long idle = now - lastIdleTime;
		if (idle >= idleTaskInterval) {
			fps = frames * 1000F / idle;
			frames = 0;
			lastIdleTime = now;
			return true;
		}
		return false;
	}

	/** Frames per second over the last idle task interval. */
	public float getFpsFloat() {
		return fps;
	}
}
