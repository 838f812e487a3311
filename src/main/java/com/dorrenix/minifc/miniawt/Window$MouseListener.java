package com.dorrenix.minifc.miniawt;

public interface Window$MouseListener {
	/** mouseStatus is a Window.MOUSE_STATUS_* value; x and y are desktop-relative. */
	public void handleMouseEvent(Window sender, int mouseStatus, int keyMask, int x, int y);
}
