package com.dorrenix.minifc.miniawt;

/** What the application found out about the device it runs on. */
public class RealDevice {
	/** Screen size in real pixels. */
	public static int screenWidth, screenHeight;
	public static boolean hasKeyboard, hasTouchScreen;
	/** java.vendor, lower-cased. */
	public static String javaPlatformName;
	public static int osType, osSubtype;
	/** An ActivityInfo.SCREEN_ORIENTATION_* value. */
	public static int screenOrientation;
}
