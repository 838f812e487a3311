package com.dorrenix.minifc.miniawt;

public interface VirtualTPad$VirtualTPadPaintListener {
	/** Paints a visible button instead of the pad's own drawing. */
	public void paintButton(VirtualTPad$TPadButton button);
}
