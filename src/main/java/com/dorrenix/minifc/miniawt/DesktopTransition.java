package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;
import com.dorrenix.minifc.miniawt.timing.Ticker;
import com.dorrenix.minifc.ministl.MathUtil;

/**
 * An effect over the whole desktop: its filter runs on every frame while its percent rises from 0
 * to effectIntensity (0..255) over duration seconds.
 */
public abstract class DesktopTransition {
	public BitmapFilter _bitmapFilter;
	public float duration;
	public int effectIntensity;

	public DesktopTransition(float duration, int effectIntensity) {
		this.duration = duration;
		this.effectIntensity = effectIntensity;
	}

	/** Runs after the filter is bound to the desktop's buffer, before the first frame. */
	public abstract void preTransit();

	/** Runs after the last frame, once the filter is off the desktop. */
	public abstract void postTransit();

	/**
	 * Plays the transition on the calling thread (the message loop), painting frames as the loop
	 * does, and returns when it is over. The last frame has the full intensity.
	 */
	public void transit() {
		Desktop desktop = Application.desktop;
		// A percent of 0 lets the filter skip frames painted before preTransit.
		_bitmapFilter.percent = 0;
		desktop.addFilter(_bitmapFilter);
		preTransit();
		Ticker ticker = new Ticker();
		float time = 0;
		while (time < duration) {
			_bitmapFilter.percent = (int) (effectIntensity * time / duration);
			desktop.refresh(false);
			Application.sleep(1 + MathUtil.crop(Application.powerSavingLevel, 0, 10) * 10);
			ticker.tick();
			time += ticker.interval;
		}
		_bitmapFilter.percent = effectIntensity;
		desktop.refresh(false);
		desktop.removeFilter(_bitmapFilter);
		postTransit();
	}
}
