package com.dorrenix.minifc.gameengine.j3d.vecmath;

/**
 * Tuple3f
 *
 * There is no set(int, int, int): int arguments widen to set(float, float, float) and keep their
 * value, so set(0, 1, 0) is a unit vector. 16.16 fixed-point data must be scaled by 1/65536 by
 * the caller.
 */
public class Tuple3f {
	public float x;
	public float y;
	public float z;

	public Tuple3f()
	{
		x = 0f;
		y = 0f;
		z = 0f;
	}

	public Tuple3f(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Tuple3f(Tuple3f t1)
	{
		x = t1.x;
		y = t1.y;
		z = t1.z;
	}

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Tuple3f t1)
	{
		x = t1.x;
		y = t1.y;
		z = t1.z;
	}

	public void add(Tuple3f t1)
	{
		x += t1.x;
		y += t1.y;
		z += t1.z;
	}

	public void add(Tuple3f t1, Tuple3f t2)
	{
		x = t1.x + t2.x;
		y = t1.y + t2.y;
		z = t1.z + t2.z;
	}

	/**
	 * this += t1 * s
	 */
	public void add(Tuple3f t1, float s)
	{
		x += t1.x * s;
		y += t1.y * s;
		z += t1.z * s;
	}

	public void sub(Tuple3f t1)
	{
		x -= t1.x;
		y -= t1.y;
		z -= t1.z;
	}

	/**
	 * this = t1 - t2
	 */
	public void sub(Tuple3f t1, Tuple3f t2)
	{
		x = t1.x - t2.x;
		y = t1.y - t2.y;
		z = t1.z - t2.z;
	}

	public void scale(float s)
	{
		x *= s;
		y *= s;
		z *= s;
	}

	/**
	 * this = s * t1
	 */
	public void scale(float s, Tuple3f t1)
	{
		x = s * t1.x;
		y = s * t1.y;
		z = s * t1.z;
	}

	public void negate()
	{
		x = -x;
		y = -y;
		z = -z;
	}
}
