package com.dorrenix.minifc.gameengine.j3d.util;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;

/**
 * A Helper class for convenient creation of Box-shaped Texture objects of given width, height, and depth.
 * 
 */
public class Box3D extends Group3D
{
	public float fWidth, fHeight, fDepth; // Dimensions in normalized units

	/**
	 * Creates a box composed of given Texture Material and Texture Opacity Map Material
	 */
	public Box3D(float pixelTo3dUnitFactor, int w, int h, int depth, Texture texture, Texture alphamap)
	{
		Material3D material = new Material3D();
		material.texture = texture;
		material.opamap = alphamap;
		material.tryToUseAlphaTest();
		material.flat = true;

		Object3D obj = new Object3D();
		obj.material = material;

		float half_w, half_h, half_depth;
		half_w = Math.abs(w) * 0.5f;
		half_h = Math.abs(h) * 0.5f;
		half_depth = Math.abs(depth) * 0.5f;

		int vx[] = new int[6];
		int vy[] = new int[6];
		int vz[] = new int[6];

		// Per face, bit c of each mask selects the positive half-extent of that axis for corner c.
		vx[0] = 0b01010;   vy[0] = 0b0011;   vz[0] = 0b00000;
		vx[1] = 0b01010;   vy[1] = 0b1111;   vz[1] = 0b00011;
		vx[2] = 0b01111;   vy[2] = 0b0011;   vz[2] = 0b01010;
		vx[3] = 0b01010;   vy[3] = 0b0000;   vz[3] = 0b01100;
		vx[4] = 0b00000;   vy[4] = 0b0011;   vz[4] = 0b00101;
		vx[5] = 0b00101;   vy[5] = 0b0011;   vz[5] = 0b01111;

		float pos[] = new float[3];

		for (int i = 0; i < 6; i++)
		{
			for (int c = 0; c < 4; c++)
			{
				pos[0] = ((vx[i] & (1 << c)) > 0) ? half_w : -half_w;
				pos[1] = ((vy[i] & (1 << c)) > 0) ? half_h : -half_h;
				pos[2] = ((vz[i] & (1 << c)) > 0) ? half_depth : -half_depth;
				// Bit 0 of c selects u 256 and bit 1 selects v 256, so corner 3 maps to the
				// texture's far corner.
				obj.addVertex(pos[0], pos[1], pos[2], (short)((c & 1) << 8), (short)(((c & 2) >> 1) << 8));
			}

			// Face i owns vertices 4i to 4i+3 and is split into the triangles (0,2,3) and (0,3,1)
			// of that face.
			obj.addTriangle((i << 2), (i << 2) + 2, (i << 2) + 3);
			obj.addTriangle((i << 2), (i << 2) + 3, (i << 2) + 1);
		}
			
		// The largest of w, h and depth sets the radius used by normalize: w 64, h 32, depth 16 and
		// factor 0.01 give radius 0.64 and fWidth 1.28.
		obj.radius = Math.max(Math.max(w, h), depth) * pixelTo3dUnitFactor;

		fWidth = (float) w * pixelTo3dUnitFactor * 2;
		fHeight = (float) h * pixelTo3dUnitFactor * 2;
		fDepth = (float) depth * pixelTo3dUnitFactor * 2;

		addMaterial("boxMtl", material);

		addObject("box", obj);

		normalize(obj.radius);
	}

	/**
	 * Index 0 holds the only material added by the constructor.
	 */
	public Material3D getMaterial()
	{ return (Material3D)materials.elementAt(0); }

	public Object3D getObject()
	{ return (Object3D)objects.elementAt(0); }
}
