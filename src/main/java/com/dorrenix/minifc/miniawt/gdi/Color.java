package com.dorrenix.minifc.miniawt.gdi;

/**
 * Colours as ints 0xAARRGGBB. Channel operations work on R, G and B, each 0..255.
 */
public class Color {
	public static int getColor(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	public static int getRed(int color) {
		return (color >> 16) & 0xFF;
	}

	public static int getGreen(int color) {
		return (color >> 8) & 0xFF;
	}

	public static int getBlue(int color) {
		return color & 0xFF;
	}

	public static int getAverage(int color) {
		return (getRed(color) + getGreen(color) + getBlue(color)) / 3;
	}

	/**
	 * Blends a into b, with w (0..255) the weight of a: 255 gives a's colour, 0 gives b. The alpha
	 * byte is b's.
	 */
	public static int modulate(int a, int b, int w) {
		int r = getRed(b) + (getRed(a) - getRed(b)) * w / 255;
		int g = getGreen(b) + (getGreen(a) - getGreen(b)) * w / 255;
		int bl = getBlue(b) + (getBlue(a) - getBlue(b)) * w / 255;
		return (b & 0xFF000000) | r << 16 | g << 8 | bl;
	}

	/** Channel by channel a * b / 255, as light on a surface. */
	public static int multiply(int a, int b) {
		return getColor(getRed(a) * getRed(b) / 255, getGreen(a) * getGreen(b) / 255
				, getBlue(a) * getBlue(b) / 255);
	}

	/** Channel by channel a + b, at most 255. */
	public static int add(int a, int b) {
		return getColor(Math.min(getRed(a) + getRed(b), 255), Math.min(getGreen(a) + getGreen(b), 255)
				, Math.min(getBlue(a) + getBlue(b), 255));
	}

	/** Channel by channel c * factor >> 8, at most 255: a factor of 128 halves the colour. */
	public static int scale(int color, int factor) {
		return getColor(Math.min(getRed(color) * factor >> 8, 255), Math.min(getGreen(color) * factor >> 8, 255)
				, Math.min(getBlue(color) * factor >> 8, 255));
	}
}
