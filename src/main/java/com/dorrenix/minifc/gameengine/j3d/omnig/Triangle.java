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

	/**
	 * Subclasses must supply getTessellationLevels. Without an override, every triangle is divided.
	 */
	public static abstract class TessellationListener {
		public int tessellationLevel;
	
		public Vertex3D triV1;
		public Vertex3D triV2;
		public Vertex3D triV3;
	
		public Triangle triangleToBeDivided;
	
		public abstract int getTessellationLevels();
	
		/**
		* Decides whether the triangle given by triV1-3 should be divided.
		*
		* @return true if this triangle should be divided into smaller tiles; the default is true
		*/
		public boolean shouldTriangleBeDivided() {
			return true;
		}
	
	}
}
