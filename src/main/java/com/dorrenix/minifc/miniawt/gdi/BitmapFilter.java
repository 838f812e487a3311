package com.dorrenix.minifc.miniawt.gdi;

/**
 * An effect the desktop applies to its buffer on every frame: preFilter, filter, postFilter.
 */
public abstract class BitmapFilter {
	/** The bitmap filtered, set by setTargetBitmap. */
	public Bitmap bitmap;
	/** How strong the effect is, 0..255. */
	public int percent;

	public void setTargetBitmap(Bitmap target) {
		bitmap = target;
	}

	public void preFilter() {
	}

	public abstract void filter();

	public void postFilter() {
	}
}
