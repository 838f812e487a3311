package com.dorrenix.minifc.gameengine.j3d.omnig;

/**
 * Vertex for the J3D pipeline holding original, world, camera, screen, texture and normal coordinates.
 */
public class Vertex3D {

    // 原始坐标(Orignal Position)
    public int x;
    public int y;
    public int z;

    // 法线向量(Normal)
    public int vnx; // vertex normal
    public int vny;
    public int vnz;

	/*
     * ---------------------------------------------- Coordinates
     * ----------------------------------------------
	 */

    /**
     * World x coord
     */
    public int wrdx;
    /**
     * World y coord
     */
    public int wrdy;
    /**
     * World z coord
     */
    public int wrdz;

    /**
     * Screen x coord
     */
    public int scrx;
    /**
     * Screen y coord
     */
    public int scry;
    /**
     * Screen z (depth) coord
     */
    public int scrz;

	/*
     * -------------------------------------------- Camera coordinates
	 * --------------------------------------------
	 */

    /**
     * Camera x coord
     */
    public int cmx;
    /**
     * Camera y coord
     */
    public int cmy;
    /**
     * Camera z (depth) coord
     */
    public int cmz;
	
	/*
	 * ------------------------------------------- Vertex Normal
	 * ---------------------------------------------
	 */
	
	/**
	 * Vertex normal x component
	 */
	public int cmvnx;

	/**
	 * Vertex normal y component
	 */
	public int cmvny;

    // UV 映射坐标（纹理坐标）
    public int u;
    /**
     * u and v are 16.16, where 65536 is one texture repeat. A mirrored texture uses 65536 - u.
     */
    public int v;

    /**
	 * Clipping flag
	 */
	public int _clipcode;

    /**
     * scrx and scry are whole pixels. cmz is the depth tested in the z-buffer, and smaller is
     * nearer. A line whose endpoints share a _clipcode bit is skipped.
     */
    public Vertex3D() {

    }
}
