package com.dorrenix.minifc.gameengine.j3d.omnig;

/**
 * Subclasses must supply getTessellationLevels. Without an override, every triangle is divided.
 */
public abstract class Triangle$TssListener {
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
