package com.dorrenix.minifc.miniawt;

public interface Window$KeyboardListener {
	/** keyStatus is Window.KEY_PRESSED or KEY_RELEASED. */
	public void handleKeyboardEvent(Window sender, int keyStatus, int keyCode);
}
