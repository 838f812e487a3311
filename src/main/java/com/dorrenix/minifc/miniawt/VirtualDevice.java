package com.dorrenix.minifc.miniawt;

/** The screen the game is laid out for, which the desktop maps onto the real one. */
public class VirtualDevice {
	public static int screenWidth, screenHeight;
	/** 0 portrait, 1 square, 2 landscape. */
	public static int screenOrientation;
	/** 0 narrow, 1 wide, 2 square. */
	public static int screenAspectratio;
	public static boolean useLegacy176x220Display;
}
