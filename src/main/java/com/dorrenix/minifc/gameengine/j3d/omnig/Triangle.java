package com.dorrenix.minifc.gameengine.j3d.omnig;

/**
 * A triangle represents the connectivity of 3 points
*/
public class Triangle  {

	// vertices ------------------------------------------------------------------------

	/**
	 * First vertex
	 */
	public short v1;

	/**
	 * Second vertex
	 */
	public short v2;

	/**
	 * Third vertex
	 */
	public short v3;



	// normal to the plane -------------------------------------------------------------

	public int nx;
	/**
	 * nx, ny and nz form the plane normal. v1 to v3 are shorts, so each is at most 32767.
	 */
	public int ny;
	public int nz;
}
