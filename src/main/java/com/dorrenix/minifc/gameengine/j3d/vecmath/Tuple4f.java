/*
 * Holds four public float components, all zero when built empty, which are copied from another
 * tuple or set together.
 */
package com.dorrenix.minifc.gameengine.j3d.vecmath;

/**
 * Tuple4f
 *
 */
public class Tuple4f {
	public float x;
	public float y;
	public float z;
	public float w;

	public Tuple4f()
	{
		x = 0f;
		y = 0f;
		z = 0f;
		w = 0f;
	}

	public Tuple4f(Tuple4f t1)
	{
		x = t1.x;
		y = t1.y;
		z = t1.z;
		w = t1.w;
	}

	public void set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
}
