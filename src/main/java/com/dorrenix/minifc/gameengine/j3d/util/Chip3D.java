/*
 * Builds a Group3D that holds one flat rectangular panel: a double-sided, flat-shaded material
 * from the given texture and opacity map, and a four-vertex, two-triangle object lying in a plane
 * chosen by orientation. The panel is centred on the origin, sized from w and h, and then
 * normalized by its radius.
 */
package com.dorrenix.minifc.gameengine.j3d.util;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;

/**
 * A Helper class for convenient creation of flat, double-sided Texture objects of given width and height.
 * 
 */
public class Chip3D extends Group3D
{
	public final static int CHIP_ORIENT_X = 0;
	public final static int CHIP_ORIENT_Y = 1;
	public final static int CHIP_ORIENT_Z = 2;

	public float fWidth, fHeight; // Dimensions in normalized units

	/**
	 * Scratch arrays shared by every instance; each constructor refills all four entries before
	 * copying them into the object, so no values carry over between panels.
	 */
	private static float[] vertexX = new float[4];
	private static float[] vertexY = new float[4];
	private static float[] vertexZ = new float[4];
	private static short[] texU = new short[4];
	private static short[] texV = new short[4];

	/**
	 * Creates one flat panel composed of given Texture Material and Texture Opacity Map Material
	 */
	public Chip3D(float pixelTo3dUnitFactor, int w, int h, int orientation, Texture texture, Texture alphamap)
	{
		this(pixelTo3dUnitFactor, w, h, orientation, texture, alphamap, false);
	}

	/**
	 * Creates one flat panel composed of given Texture Material and Texture Opacity Map Material
	 */
	public Chip3D(float pixelTo3dUnitFactor, int w, int h, int orientation, Texture texture, Texture alphamap, boolean use_clockwise)
	{
		Material3D material = new Material3D();
		material.texture = texture;
		material.opamap = alphamap;
		material.tryToUseAlphaTest();
		material.flat = true;
		material.doubleSide = true;

		Object3D obj = new Object3D();
		obj.material = material;

		float half_w, half_h;
		half_w = Math.abs(w) * 0.5f;
		half_h = Math.abs(h) * 0.5f;

		// Z puts the panel in the XY plane and X in the ZY plane; any other value, not only
		// CHIP_ORIENT_Y, falls through to the XZ plane.
		if (orientation == CHIP_ORIENT_Z)
		{
			vertexX[0] = half_w; vertexY[0] = half_h; vertexZ[0] = 0;
			vertexX[1] = half_w; vertexY[1] = -half_h; vertexZ[1] = 0;
			vertexX[2] = -half_w; vertexY[2] = -half_h; vertexZ[2] = 0;
			vertexX[3] = -half_w; vertexY[3] = half_h; vertexZ[3] = 0;
		} else
		if (orientation == CHIP_ORIENT_X)
		{
			vertexZ[0] = half_w; vertexY[0] = half_h; vertexX[0] = 0;
			vertexZ[1] = half_w; vertexY[1] = -half_h; vertexX[1] = 0;
			vertexZ[2] = -half_w; vertexY[2] = -half_h; vertexX[2] = 0;
			vertexZ[3] = -half_w; vertexY[3] = half_h; vertexX[3] = 0;
		} else
		{
			vertexX[0] = half_w; vertexZ[0] = half_h; vertexY[0] = 0;
			vertexX[1] = half_w; vertexZ[1] = -half_h; vertexY[1] = 0;
			vertexX[2] = -half_w; vertexZ[2] = -half_h; vertexY[2] = 0;
			vertexX[3] = -half_w; vertexZ[3] = half_h; vertexY[3] = 0;
		}

		// Both layouts give the four corners the same V values and swap only U, so use_clockwise
		// mirrors the texture across the panel's width.
		if (!use_clockwise)
		{
			texU[3] = 0; texU[2] = 0; texU[1] = 256; texU[0] = 256;  
			texV[3] = 0; texV[2] = 256; texV[1] = 256; texV[0] = 0;
		}
		else
		{
			texU[0] = 0; texU[1] = 0; texU[2] = 256; texU[3] = 256;  
			texV[0] = 0; texV[1] = 256; texV[2] = 256; texV[3] = 0;
		}

		for (int c = 0; c < 4; c++)
		{
			obj.addVertex(vertexX[c], vertexY[c], vertexZ[c], texU[c], texV[c]);
		}

		// The two triangles share the diagonal from corner 0 to corner 2 and together cover the
		// rectangle.
		obj.addTriangle(2, 1, 0);
		obj.addTriangle(0, 3, 2);

		// With w 64, h 32 and factor 0.01, the radius is 0.64 and fWidth is 1.28.
		obj.radius = Math.max(w, h) * pixelTo3dUnitFactor;

		fWidth = (float) w * pixelTo3dUnitFactor * 2;
		fHeight = (float) h * pixelTo3dUnitFactor * 2;

		addMaterial("chipMtl", material);

		addObject("chip", obj);

		normalize(obj.radius);
	}

	public Material3D getMaterial()
	{ return (Material3D)materials.elementAt(0); }

	public Object3D getObject()
	{ return (Object3D)objects.elementAt(0); }
}
