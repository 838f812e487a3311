package com.dorrenix.minifc.ministl;

import java.util.Random;

/**
 * Float maths in radians, clamping, random numbers and buffer helpers.
 */
public class MathUtil {

	public static float sin(float a)
	{
		return (float)Math.sin(a);
	}

	public static float cos(float a)
	{
		return (float)Math.cos(a);
	}

	public static float asin(float a)
	{
		return (float)Math.asin(a);
	}

	public static float acos(float a)
	{
		return (float)Math.acos(a);
	}

	public static float atan(float a)
	{
		return (float)Math.atan(a);
	}

	public static float atan2(float y, float x)
	{
		return (float)Math.atan2(y, x);
	}

	public static float deg2rad(float deg)
	{
		return deg * 0.017453292f;
	}

	/**
	 * Clamps v to [min, max].
	 */
	public static int crop(int v, int min, int max)
	{
		return v < min ? min : (v > max ? max : v);
	}

	public static float crop(float v, float min, float max)
	{
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * Wraps v cyclically into [min, max]: min - 1 gives max and max + 1 gives min.
	 */
	public static int wrap(int v, int min, int max)
	{
		int range = max - min + 1;
		int r = (v - min) % range;
		return (r < 0 ? r + range : r) + min;
	}

	/**
	 * Uniform in [min, max].
	 */
	public static float random(float min, float max)
	{
		return min + rand.nextFloat() * (max - min);
	}

	/**
	 * Uniform in [min, max], both included.
	 */
	public static int random(int min, int max)
	{
		return min + rand.nextInt(max - min + 1);
	}

	/**
	 * Fills len entries from offset with value.
	 */
	public static void clearBuffer(int[] buffer, int offset, int len, int value)
	{
		java.util.Arrays.fill(buffer, offset, offset + len, value);
	}

	/**
	 * Square root by iterations steps of Newton's method.
	 */
	public static float fastSqrt(float v, int iterations)
	{
		float r = v > 1f ? v : 1f;
		for (int i = 0; i < iterations; i++)
		{
			r = 0.5f * (r + v / r);
		}
		return r;
	}

	/**
	 * b to the power e, by squaring; e is not negative.
	 */
	public static float fastPow(float b, int e)
	{
		float r = 1f;
		while (e > 0)
		{
			if ((e & 1) != 0) r *= b;
			b *= b;
			e >>= 1;
		}
		return r;
	}

	/**
	 * Integer square root, rounded down.
	 */
	public static int fastSqrtInt(int v)
	{
		return (int)Math.sqrt(v);
	}

	/**
	 * Exponent of the power of 2 closest to v: 63 and 64 give 6. A tie takes the larger one.
	 */
	public static int getClosestPowerOf2(int v)
	{
		int n = 0;
		while ((1 << n) < v)
		{
			n++;
		}
		if (n > 0 && v - (1 << (n - 1)) < (1 << n) - v)
		{
			n--;
		}
		return n;
	}

	private static Random rand = new Random();
}
