package com.dorrenix.minifc.miniawt;

public interface Window$AccelerometerListener {
	public void handleAccelerometerEvent(Window sender, int x, int y, int z);
}
