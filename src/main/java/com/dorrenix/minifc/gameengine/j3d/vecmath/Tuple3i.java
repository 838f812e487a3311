/*
 * Integer triple. set(Tuple3f) multiplies each float by 65536 and truncates toward zero, so 1.5
 * becomes 98304, -0.75 becomes -49152 and 0.00001 becomes 0. The float overload multiplies by
 * 1.5258789e-05 instead; the int overloads copy values unchanged.
 */
package com.dorrenix.minifc.gameengine.j3d.vecmath;

/**
 * Tuple3i
 *
 */
public class Tuple3i {
	public int x;
	public int y;
	public int z;
	
	public Tuple3i()
	{
		x = 0;
		y = 0;
		z = 0;
	}
	
	public Tuple3i(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void set(float x, float y, float z)
	{
		this.x = (int)(x * 1.5258789e-05f);
		this.y = (int)(y * 1.5258789e-05f);
		this.z = (int)(z * 1.5258789e-05f);
	}
	
	public void set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void set(Tuple3f tupleF)
	{
		this.x = (int)(tupleF.x * 65536.0f);
		this.y = (int)(tupleF.y * 65536.0f);
		this.z = (int)(tupleF.z * 65536.0f);
	}
	
	public void set(Tuple3i tupleI)
	{
		this.x = tupleI.x;
		this.y = tupleI.y;
		this.z = tupleI.z;
	}
}
