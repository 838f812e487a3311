package com.dorrenix.minifc.gameengine.j3d.omnig;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Light;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.RenderPipeline3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;

public class RenderPipeline3DOmniG 
	extends RenderPipeline3D
{
	public static final int
		MASK_PARTIALLY_PROJECTED   = 0x40,
		MASK_X_GREATERTHAN_WIDTH   = 0x02,
		MASK_Y_GREATERTHAN_HEIGHT  = 0x08,
		MASK_X_LESSTHAN_0          = 0x01,
		MASK_Y_LESSTHAN_0          = 0x04,
		MASK_Z_GREATERTHAN_BACKCLIP= 0x20,
		MASK_Z_LESSTHAN_FRONTCLIP  = 0x10;

	
	private Vertex3D  clipVertex1 = new Vertex3D(),
		              clipVertex2 = new Vertex3D();

	private Vector3f 
		cameraVec = new Vector3f(),
		centerCamera = new Vector3f();

	private Matrix4f
		worldMatrix = new Matrix4f(),
		cameraMatrix= new Matrix4f();

	int[] zBuffer;

	LightMap lightMap;
	public Rasterizer3DOmniG rasterizer;

	private int
		camM00, camM01, camM02, camM03,
		camM10, camM11, camM12, camM13,
		camM20, camM21, camM22, camM23;

	int
		lightM00, lightM01, lightM02,
		lightM10, lightM11, lightM12;

	// flat shading with per-face normals
	boolean
		flatShading;

	private int tessellationLevels;
	private Triangle.TessellationListener tessListener;

	private Vertex3D[]
		midVerts1,
		midVerts2,
		midVerts3;

	public boolean
		lowResolutionRendering;

	public int
		patchVerNum;

	private boolean
		zBufferUpdatePending;

	private int
		screenWidth,
		screenHeight,
		zoomFactor,
		screenCenterX,
		screenCenterY;

	private boolean
		smoothShading;

	//--------------------------------------------------------

	public RenderPipeline3DOmniG(Scene3D scene)
	{
		super(0, scene);

		zBuffer = new int[scene.width * scene.height];
		lightMap = new LightMap();
		buildLightMap();
		rasterizer = new Rasterizer3DOmniG(this);

		midVerts1 = new Vertex3D[8];
		midVerts2 = new Vertex3D[8];
		midVerts3 = new Vertex3D[8];
		for (int i=0; i<8; i++)
		{
			midVerts1[i] = new Vertex3D();
			midVerts2[i] = new Vertex3D();
			midVerts3[i] = new Vertex3D();
		}

		// The static reference always points to the most recently constructed pipeline.
		OmniGUtil.renderPipeline = this;
	}

	private void tessellateTriangle()
	{
		// Depth is capped at 8 because midVerts1..3 hold 8 slots, one per recursion level.
		int maxLevel = (tessellationLevels > 8) ? 8 : tessellationLevels;

		if (tessListener.tessellationLevel<maxLevel &&
			tessListener.shouldTriangleBeDivided() )
		{
			// Each level writes its own midVerts slot, so deeper calls don't overwrite the
			// midpoints this level still needs.
			int level = tessListener.tessellationLevel++;

			Vertex3D v1 = rasterizer.vertexA,
					 v2 = rasterizer.vertexB,
					 v3 = rasterizer.vertexC,
					 v4 = midVerts1[level],
					 v5 = midVerts2[level],
					 v6 = midVerts3[level];

			// v4 = midPointOf(a, b)
			interpolateVertex(v1, v2, v4);
			projectVertex(v4);

			// v5 = midPointOf(b, c)
			interpolateVertex(v2, v3, v5);
			projectVertex(v5);

			// v6 = midPointOf(c, a)
            interpolateVertex(v3, v1, v6);
			projectVertex(v6);

			if (smoothShading)
			{
				computeEnvMapCoords(v4);
				computeEnvMapCoords(v5);
				computeEnvMapCoords(v6);
			}

			// patchVerNum counts vertices created during the frame: 3 per split here, 2 per
			// front-clip cut.
			patchVerNum += 3;

			// t1: (a, v4, v6)
			Vertex3D oldVertexB  = rasterizer.vertexB;
			Vertex3D oldVertexC  = rasterizer.vertexC;

			rasterizer.vertexB = v4;
			rasterizer.vertexC = v6;
			tessListener.triV1 = rasterizer.vertexA;
			tessListener.triV2 = rasterizer.vertexB;
			tessListener.triV3 = rasterizer.vertexC;
			tessellateTriangle();

			rasterizer.vertexB = oldVertexB;
			rasterizer.vertexC = oldVertexC;

			// t2: (v4, b, v5)
			Vertex3D oldVertexA  = rasterizer.vertexA;
			oldVertexC  = rasterizer.vertexC;
			rasterizer.vertexA = v4;
			rasterizer.vertexC = v5;
			tessListener.triV1 = rasterizer.vertexA;
			tessListener.triV2 = rasterizer.vertexB;
			tessListener.triV3 = rasterizer.vertexC;
			tessellateTriangle();

			rasterizer.vertexA = oldVertexA;
			rasterizer.vertexC = oldVertexC;

			// t3: (v6, v5, c)
			oldVertexA  = rasterizer.vertexA;
			oldVertexB  = rasterizer.vertexB;
			rasterizer.vertexA = v6;
			rasterizer.vertexB = v5;
			tessListener.triV1 = rasterizer.vertexA;
			tessListener.triV2 = rasterizer.vertexB;
			tessListener.triV3 = rasterizer.vertexC;
			tessellateTriangle();

			rasterizer.vertexA = oldVertexA;
			rasterizer.vertexB = oldVertexB;

			// t4: (v4, v5, v6)
			rasterizer.vertexA = v4;
			rasterizer.vertexB = v5;
			rasterizer.vertexC = v6;
			tessListener.triV1 = rasterizer.vertexA;
			tessListener.triV2 = rasterizer.vertexB;
			tessListener.triV3 = rasterizer.vertexC;
			tessellateTriangle();

			tessListener.tessellationLevel--;
		}
		else
		{
			rasterizer.drawTriangle();
		}
	}

	private void projectVertex(Vertex3D v)
	{
		// transform local point to view coordinate system
		if (v._clipcode != MASK_PARTIALLY_PROJECTED)
		{
			int x = (v.x>>10),
			    y = (v.y>>10),
			    z = (v.z>>10);

			// Fixed-point transform to camera space. Rotation terms carry 13 fractional bits and
			// the vertex was cut to 6, so the product has 19; the >>3 brings it to 16.16 to match
			// the translation term. Example: x=1.0 (65536) gives 64, times m00=1.0 (8192) is
			// 524288, >>3 is 65536.
			v.cmx = ((camM00*x + camM01*y + camM02*z)>>3) + camM03;
			v.cmy = ((camM10*x + camM11*y + camM12*z)>>3) + camM13;
			v.cmz = ((camM20*x + camM21*y + camM22*z)>>3) + camM23;

			if (v.cmz < _iFrontClip)
			{
				v._clipcode = MASK_Z_LESSTHAN_FRONTCLIP;
				// A vertex in front of the front clip gets only the z flag and no screen position,
				// which avoids dividing by a tiny or negative depth. Triangles using it are cut by
				// clipEdge later.
				return;
			}
		}

		// perspective projection
		v.scrx = screenCenterX + ((v.cmx>>5)*zoomFactor) / (v.cmz>>5);
		v.scry = screenCenterY - ((v.cmy>>5)*zoomFactor) / (v.cmz>>5);

		// store v.cmz in fixed number format
		v.scrz = v.cmz  >> 16;

		if (v.scrx>4095)
			v.scrx=4095;
		else if (v.scrx<-4096)
			v.scrx=-4096;

		if (v.scry>4095)
			v.scry=4095;
		else if (v.scry<-4096)
			v.scry=-4096;

		// Outcodes per plane. A triangle is rejected when the three codes share any bit.
		v._clipcode = 0;
		if (v.scrx < 0)
			v._clipcode |= MASK_X_LESSTHAN_0;
		else if (v.scrx > screenWidth)
			v._clipcode |= MASK_X_GREATERTHAN_WIDTH;

		if (v.scry < 0)
			v._clipcode |= MASK_Y_LESSTHAN_0;
		else if (v.scry > screenHeight)
			v._clipcode |= MASK_Y_GREATERTHAN_HEIGHT;

		if (v.cmz < _iFrontClip)
		{
			v._clipcode |= MASK_Z_LESSTHAN_FRONTCLIP;
		}
		else if (v.cmz > _iBackClip)
			v._clipcode |= MASK_Z_GREATERTHAN_BACKCLIP;
	}

	private void interpolateVertex(Vertex3D v1, Vertex3D v2, Vertex3D v12)
	{
		// interpolate texture coordinates
		v12.u = (v1.u + v2.u) >> 1;
		v12.v = (v1.v + v2.v) >> 1;

		// interpolate camera coordiates
		v12.cmx = (v1.cmx + v2.cmx) >> 1;
		v12.cmy = (v1.cmy + v2.cmy) >> 1;
		v12.cmz = (v1.cmz + v2.cmz) >> 1;

		// interpolate world normals
		if (smoothShading)
		{
			v12.vnx = (v1.vnx + v2.vnx) >> 1;
			v12.vny = (v1.vny + v2.vny) >> 1;
			v12.vnz = (v1.vnz + v2.vnz) >> 1;
		}

		// Camera coordinates are averaged directly. This is exact because the camera transform is
		// affine. The flag makes projectVertex skip the transform.
		v12._clipcode = MASK_PARTIALLY_PROJECTED;
	}

	private void computeEnvMapCoords(Vertex3D v)
	{
		int x = v.vnx >> 5,
			y = v.vny >> 5,
			z = v.vnz >> 5;

		// vn>>5 has 11 fractional bits, and lightM has 11 in either branch of renderObject, so >>6
		// leaves 16.16.
		v.cmvnx = (lightM00 * x + lightM01 * y + lightM02 * z) >> 6;
		v.cmvny = (lightM10 * x + lightM11 * y + lightM12 * z) >> 6;

		// scale the fixed-point value to the range around 127: 127 + 127 * value / 65536
		v.cmvnx = (((v.cmvnx << 7) - v.cmvnx ) >> 16) + 0x0000007F;
		v.cmvny = (((v.cmvny << 7) - v.cmvny ) >> 16) + 0x0000007F;
	}

	private boolean clipEdge(Vertex3D v1, Vertex3D v2, Vertex3D v12)
	{
		// z value of the edge vector
		int z = v2.cmz - v1.cmz;

		// edge too short in z to be clipped
		if (Math.abs(z)<4096 || z==0)
			return false;

		// ratio
		int a = ((_iFrontClip-v1.cmz)<<5)/z;
		// v12 = v1 + (_iFrontClip-v1.cmz)(v2-v1)/(v2.cmz-v1.cmz))
		v12.cmx = v1.cmx + (((v2.cmx-v1.cmx)*a)>>5);
		v12.cmy = v1.cmy + (((v2.cmy-v1.cmy)*a)>>5);
		v12.cmz = _iFrontClip;

		// texture coordinates
		v12.u = v1.u + (((v2.u - v1.u)*a)>>5);
		v12.v = v1.v + (((v2.v - v1.v)*a)>>5);

		// setup normals
		if (smoothShading)
		{
			v12.vnx = v1.vnx + (((v2.vnx - v1.vnx)*a)>>5);
			v12.vny = v1.vny + (((v2.vny - v1.vny)*a)>>5);
			v12.vnz = v1.vnz + (((v2.vnz - v1.vnz)*a)>>5);
		}
		
		v12._clipcode = MASK_PARTIALLY_PROJECTED;

		return true;
	}

	//-------------------------------------------------------

	@Override
	public void buildLightMap()
	{
		LightMap _lightMap = lightMap;
		ArrayList lightVec       = scene.lights;
		int       ambientColor = scene.ambient;

		Vector3f lightDirection = new Vector3f();

		int
			lightNum = lightVec.size;

		int
			ar = Color.getRed(ambientColor),
			ag = Color.getGreen(ambientColor),
			ab = Color.getBlue(ambientColor);

		int[]
			dr = new int[lightNum],
			dg = new int[lightNum],
			db = new int[lightNum],

			sr = new int[lightNum],
			sg = new int[lightNum],
			sb = new int[lightNum];

		float[]
			ss = new float[lightNum],
			st = new float[lightNum];

		for (int k = 0; k < lightNum; k++)
		{
			Light light = (Light) lightVec.elementAt(k);

			int color = light.diffuse;
			dr[k] = Color.getRed(color);
			dg[k] = Color.getGreen(color);
			db[k] = Color.getBlue(color);

			color = light.specular;
			sr[k] = Color.getRed(color);
			sg[k] = Color.getGreen(color);
			sb[k] = Color.getBlue(color);

			ss[k] = (float) light.highlightSheen / 255f;
			st[k] = (float) light.highlightSpread / 4096f;
			// The spread is clamped at 0.01, which caps the specular exponent at 100. Example:
			// highlightSpread 1024 gives 0.25, so the exponent is 4.
			st[k] = (st[k] < 0.01f) ? 0.01f : st[k];
			st[k] = 1.0f / st[k]; // inverse for fast calculation
		}

		for (int y = -32; y < 32; y++)
		{
			float
				yy = (float) y / 32f,
				xSquare = yy * yy;
			for (int x = -32; x < 32; x++)
			{
				// The 64x64 table covers normal x and y from -1 to 31/32 in steps of 1/32. offset
				// = (x+32) + (y+32)*64, so the normal (0,0) lands at 2080.
				int offset = x + 32 + ((y + 32) << 6);

				float z,
						xx = (float) x / 32f,
						xySquare = xSquare + xx * xx;

				// z is 1 - sqrt(x²+y²), clamped at 0 outside the unit circle.
				z = 1.0f - MathUtil.fastSqrt(xySquare, 30);
				z = (z > 0f) ? z : 0f;

				int diffuseFactor,
					red   = ar,
					green = ag,
					blue  = ab,
					sColorRed = 0,
					sColorGreen = 0,
					sColorBlue = 0;

				for (int k = 0; k < lightNum; k++)
				{
					Light light = (Light) lightVec.elementAt(k);

					lightDirection.set(xx, yy, z);

					// diffuse color
					diffuseFactor = (int) (255f * Vector3f.angleCos(light.direction, lightDirection));
					diffuseFactor = (diffuseFactor > 0) ? diffuseFactor : 0;

					// Multiplication binds before >>, so this adds dr*factor/256. Example: 200 at
					// a factor of 255 adds 199.
					red   += dr[k] * diffuseFactor >> 8;
					green += dg[k] * diffuseFactor >> 8;
					blue  += db[k] * diffuseFactor >> 8;

					// specular color
					float
						sheen = ss[k],
						spreadRec = st[k],
						cosine,
						spreadFactor;

					cosine = (float) diffuseFactor / 255f;
					spreadFactor = MathUtil.fastPow(cosine, (int) spreadRec);
					spreadFactor *= sheen;

					int
						sSR = (int) (sr[k] * spreadFactor),
						sSG = (int) (sg[k] * spreadFactor),
						sSB = (int) (sb[k] * spreadFactor);

					sColorRed   += sSR;
					sColorGreen += sSG;
					sColorBlue  += sSB;
				}

				// Ambient, diffuse and specular sums can each exceed 255 with several lights, so
				// every channel is clamped.
				red   = (red > 255) ? 255 : red;
				green = (green > 255) ? 255 : green;
				blue  = (blue > 255) ? 255 : blue;

				sColorRed   = (sColorRed > 255) ? 255 : sColorRed;
				sColorGreen = (sColorGreen > 255) ? 255 : sColorGreen;
				sColorBlue  = (sColorBlue > 255) ? 255 : sColorBlue;

				_lightMap.diffuseColors[offset] = Color.getColor(red, green, blue);
				_lightMap.specularColors[offset] = Color.getColor(sColorRed, sColorGreen, sColorBlue);
			}
		}

		Application.gc();
	}

	@Override
	public void destruct()
	{
		super.destruct();
		lightMap = null;
		rasterizer.destruct();
	}

	@Override
	public String getInfo()
	{
		return "OmniGraphics 4.0, Example Labs Ltd.";
	}

	@Override
	public Bitmap getPixelBuffer()
	{
		return rasterizer.pixelBufferBitmap;
	}

	@Override
	public int[] getZBuffer()
	{
		return zBuffer;
	}

	@Override
	public int getZBufferPixel(int x, int y)
	{
		if (x>=0 && x<scene.width && y>=0 && y<scene.height)
			return zBuffer[y*scene.width+x]>>16;
		return -1;
	}

	//------------------------------------------------------

	@Override
	public void preloadAllTexturesToGPU(Group3D group3D)
	{
	}

	@Override
	public void render(float elapsed)
	{
		// Parity flips only on frames with elapsed time, so a paused frame does not advance
		// animated textures.
		if (elapsed>0f)
			cycleParity = !cycleParity;

		_curMaterial = null;
		patchVerNum  = 0;

		// render background
		scene.renderBackground();

		Bitmap bufferBitmap = (scene._redirectedBitmap != null) ? scene._redirectedBitmap : scene.getBitmap();
		rasterizer.beginFrame(bufferBitmap);

		CameraOmniG camera = (CameraOmniG) scene.camera;

		screenWidth  = camera.screenWidth;
		screenHeight = camera.screenHeight;

		screenCenterX = screenWidth >> 1;
		screenCenterY = screenHeight >> 1;

		zoomFactor = camera.getZoomFactor();

		Matrix4f inverseCamera = camera.getMatrix();

		// get front clip and back clip
		int 
			cameraFrontClip = (int)(camera.frontClip * 65536f),
			cameraBackClip  = (int)(camera.backClip  * 65536f);

		// reset statistics
		projectedGrpNum = projectedVerNum = renderedTriNum = 0;

		// ==traverse the hierarchy and add geometries that would be rendered to the buffer==
		ArrayList grpVec = scene.groups;
		int grpNum = grpVec.size;

		// 1.Group traversal
		for (int k = 0; k < grpNum; k++)
		{
			Group3D group = (Group3D) grpVec.elementAt(k);

			// is group visible
			if (!group.visible) continue;

			// check if we should update animation for materials
			group.updateAnimatedTextures(elapsed, cycleParity);

			// resolve front and back clip for this group
			_iFrontClip = (group.frontClip>0f) ? (int)(group.frontClip * 65536f) : cameraFrontClip;
			_iBackClip  = (group.backClip>0f)  ? (int)(group.backClip * 65536f)  : cameraBackClip;

			// concatenate the group matrix with the inverse matrix of the camera
			group._grpMat_world.set(group.matrix);
			group._grpMat_camera.mul(inverseCamera, group._grpMat_world);

			// modify matrix for additional functionality-billboard
			if (group.billboard != 0)
			{
				modifyMatrixForBillBoard(group.billboard, inverseCamera, group._grpMat_world, group._grpMat_camera);
			}

			// branch culling against the group radius
			group._grpMat_camera.get(cameraVec);
			// Policy 1 culls the whole group by its radius. Policy 2 culls each object below.
			if (group.cullingPolicy != Group3D.CULLING_ON_GROUP || !branchCulling(cameraVec, group.radius))
			{
				projectedGrpNum ++;

				ArrayList objVec = group.objects;
				int objNum = objVec.size;

				// LOD rendering
				if (group.LODObjects != null)
				{
					// Example: with LODSegment 10 and z=-35, lodLevel is 3-1=2, so LOD level 2 is used.
					// Below 10 units lodLevel is -1 and the group's own objects are kept. Results
					// beyond the last level are clamped to LODLevelNum-1.
					int lodLevel = (int)Math.abs(cameraVec.z / group.LODSegment) - 1;

					if (lodLevel >= 0)
					{
						lodLevel = (lodLevel < group.LODLevelNum) ? lodLevel : (group.LODLevelNum - 1);
						objVec = group.LODObjects[lodLevel];
						objNum = objVec.size;
					}
				}

				//  2.Object traversal
				for (int j = 0; j < objNum; j++)
				{
					Object3D object = (Object3D) objVec.elementAt(j);
					if (!object.visible)
						continue;

					Material3D material = object.material;

					//  2.1 Filter transparency
					boolean opaque = (material.transparency == 0 &&
									  (material.opamap == null || material.alphaTest));

					// 2.2 object camera matrix and culling by using bounding sphere
					cameraMatrix.mul(group._grpMat_camera, object.matrix);

					cameraMatrix.transform(object.center, centerCamera);

					if (group.cullingPolicy == Group3D.CULLING_ON_OBJECT)
					{
						if (branchCulling(centerCamera, object.radius))
							continue;
					}

					//  sorting key from the object's depth in the camera coordinate system
					int zw = (int) (centerCamera.z * 10f);
					object.centerZ = (opaque)
									 ? (65536 - zw) : ((int) (object.sortingWeight * 10f) + zw);

					_objectQueue.addElement(object);
				}
			}
		}

		int n = _objectQueue.size;

		projectedObjNum = n;

		if (n != 0)
			sortObjects(_objectQueue.buffer, _objectQueue.bufferOffset, 0, n - 1);

		zBufferUpdatePending = true;
		rasterizer.updateZBuffer = true;

		for (int k = 0; k < n; k++)
		{
			Object3D object = (Object3D) _objectQueue.elementAt(k);

			Group3D grp = object.parent;

			// clip planes of the object's group
			_iFrontClip = (grp.frontClip > 0f) ? (int) (grp.frontClip * 65536f) : cameraFrontClip;
			_iBackClip = (grp.backClip > 0f) ? (int) (grp.backClip * 65536f) : cameraBackClip;

			boolean render = true;

			if (object.pRenderingListener != null)
				render = !object.pRenderingListener.render(object);

			if (render)
				renderObject(object);
		}

		rasterizer.updateZBuffer = true;
		_objectQueue.removeAllElements(false);

		rasterizer.present();
	}

	@Override
	public void renderObject(Object3D object)
	{
		Group3D       parent = object.parent;
		Material3D material = object.material;

		// --check if we should generate vertex normals for this object
		boolean shaded = (material.detailLevel > Material3D.PARTICLE_DETAIL);

		if (shaded && object.vN == null)
			object.deferredVertexNormalCreation();

		boolean opaque = (material.transparency == 0 &&
						 (material.opamap == null || material.alphaTest));

		// --stop updating the z-buffer from the first non-opaque object on
		if (zBufferUpdatePending && !opaque)
		{
			rasterizer.updateZBuffer = false;
			zBufferUpdatePending = false;
		}

		// set shading mode
		smoothShading = (!material.flat && shaded);
		flatShading = (material.flat && shaded);

		// object matrices in camera and world space
		cameraMatrix.mul(parent._grpMat_camera, object.matrix);
		worldMatrix.mul(parent._grpMat_world, object.matrix);

		// fixed-point camera matrix
		camM00 = (int)(cameraMatrix.m00 * 8192f); camM01 = (int)(cameraMatrix.m01 * 8192f); camM02 = (int)(cameraMatrix.m02 * 8192f); camM03 = (int)(cameraMatrix.m03 * 65536f);
		camM10 = (int)(cameraMatrix.m10 * 8192f); camM11 = (int)(cameraMatrix.m11 * 8192f); camM12 = (int)(cameraMatrix.m12 * 8192f); camM13 = (int)(cameraMatrix.m13 * 65536f);
		camM20 = (int)(cameraMatrix.m20 * 8192f); camM21 = (int)(cameraMatrix.m21 * 8192f); camM22 = (int)(cameraMatrix.m22 * 8192f); camM23 = (int)(cameraMatrix.m23 * 65536f);

		// for environment mapping
		if (shadingInCameraSystem)
		{
			// normals are transformed with reduced precision
			lightM00 = camM00 >> 2; lightM01 = camM01 >> 2; lightM02 = camM02 >> 2;
			lightM10 = camM10 >> 2; lightM11 = camM11 >> 2; lightM12 = camM12 >> 2;
		}
		else
		{
			lightM00 = ((int)(worldMatrix.m00 * 65536f)) >> 5; lightM01 = ((int)(worldMatrix.m01 * 65536f)) >> 5; lightM02 = ((int)(worldMatrix.m02 * 65536f)) >> 5;
			lightM10 = ((int)(worldMatrix.m10 * 65536f)) >> 5; lightM11 = ((int)(worldMatrix.m11 * 65536f)) >> 5; lightM12 = ((int)(worldMatrix.m12 * 65536f)) >> 5;
		}
		// change material
		if (_curMaterial != material)
		{
			_curMaterial = material;
			rasterizer.setMaterial(material);
		}

		// prepare rasterizer to render object
		rasterizer.setObject(object);

		// project all the vertices of the current object
		ArrayList objectVertices = object.vertices;
		Object[] vertex3Ds = objectVertices.buffer;
		int verNum = objectVertices.size;

		if (object._vertexIndices == null)
		{
			for (int i = 0, p = objectVertices.bufferOffset; i < verNum; i++, p++)
				projectVertex((Vertex3D) vertex3Ds[p]);
		}
		else
		{
			short[] vertexIndices = object._vertexIndices;
			Vertex3D vertex3D;

			for (int i = 0; i < verNum; i ++)
			{
				short index = vertexIndices[i];
				// The low bit marks an entry that reuses the camera and screen projection of the
				// previous entry. index>>1 is the vertex position. The first entry must not be
				// marked, since it reads entry i-1.
				boolean remapped = ((index & 0x01) != 0);
				vertex3D = (Vertex3D) objectVertices.elementAt(index >> 1);
				
				if (!remapped)
				{
					projectVertex(vertex3D);
				}
				else
				{
					// copy the projection of the previous vertex
					Vertex3D vSrc = (Vertex3D) objectVertices.elementAt(vertexIndices[i-1] >> 1);

					vertex3D.cmx   = vSrc.cmx;
					vertex3D.cmy   = vSrc.cmy;
					vertex3D.cmz   = vSrc.cmz;

					vertex3D.scrx  = vSrc.scrx;
					vertex3D.scry  = vSrc.scry;
					vertex3D.scrz  = vSrc.scrz;
					vertex3D._clipcode = vSrc._clipcode;
				}
			}
		}

		// projectedVerNum statistics
		projectedVerNum += verNum;

		ArrayList objectTriangles = object.triangles;
		int setNum = objectTriangles.size;

		// for polygon culling
		int cullCamX, cullCamY, cullCamZ;

		// is this set of triangles required to be partially rendered
		int si = 0, ei = setNum;

		if (object.triangleIndex0 >= 0 &&
			object.triangleIndex1 >= 0)
		{
			si = object.triangleIndex0;
			ei = object.triangleIndex1;

			// The range may wrap past the end of the list. Example: with setNum=10, si=8 and ei=2,
			// ei becomes 12 and triangles 8, 9, 0 and 1 are drawn.
			if (ei < si)
				ei += setNum;
		}

		// prepare and reset tessellator if required
		tessListener = object.pTriangleTessellationListener;

		for (int k = si, p = si; k < ei; k++)
		{
			if (p == setNum)
				p = 0;

			Triangle triangle = (Triangle) objectTriangles.elementAt(p++);

			// fetch the triangle's vertices
			ArrayList objVertices = object.vertices;
			Object[] vertexBuffer  = objVertices.buffer;
			int vertexOffset = objVertices.bufferOffset;

			Vertex3D
				v1 = (Vertex3D) vertexBuffer[vertexOffset + triangle.v1],
				v2 = (Vertex3D) vertexBuffer[vertexOffset + triangle.v2],
				v3 = (Vertex3D) vertexBuffer[vertexOffset + triangle.v3];

			// test intersection with the view volume
			int clip1, clip2, clip3;
			int clipCode;

			clip1 = v1._clipcode;
			clip2 = v2._clipcode;
			clip3 = v3._clipcode;

			// if all the three vertices are on the wrong side of the same plane, reject.
			if ((clip1 & clip2 & clip3) != 0)
			{
				clipCode = -1;
			}
			else
			{
				boolean keep = object.material.doubleSide;

				// here starts backface culling
				if (!keep)
				{
					// shift down normal components so they can be multiplied properly later
					cullCamX = triangle.nx >> 5;
					cullCamY = triangle.ny >> 5;
					cullCamZ = triangle.nz >> 5;

					// normal vector in camera system
					int
						x = (camM00 * cullCamX + camM01 * cullCamY + camM02 * cullCamZ) >> 16,
						y = (camM10 * cullCamX + camM11 * cullCamY + camM12 * cullCamZ) >> 16,
						z = (camM20 * cullCamX + camM21 * cullCamY + camM22 * cullCamZ) >> 16;

					// The normal has 11 fractional bits times 13 in camM, so >>16 leaves 8.
					// Translation is left out because normals only rotate. keep is true when the
					// triangle is double-sided or when this dot product is positive.
					keep = (x * (v1.cmx>>5) + y * (v1.cmy>>5) + z * (v1.cmz>>5)>0);
				}
				
				if (keep)
				{
					if (smoothShading)
					{
						// environment map coordinates of the three vertices
						computeEnvMapCoords(v1);
						computeEnvMapCoords(v2);
						computeEnvMapCoords(v3);
					}

					// detects if segments of the polygon have to be
					// clipped with the front clip plane
					clipCode = ((v1._clipcode & MASK_Z_LESSTHAN_FRONTCLIP) >> 4) |
								((v2._clipcode & MASK_Z_LESSTHAN_FRONTCLIP) >> 3) |
								((v3._clipcode & MASK_Z_LESSTHAN_FRONTCLIP) >> 2);
				}
				else
				{
					clipCode = -1;
				}
			}

			if (clipCode!=-1)
			{
				if (flatShading)
				{
					rasterizer.faceNormalX = triangle.nx;
					rasterizer.faceNormalY = triangle.ny;
					rasterizer.faceNormalZ = triangle.nz;
				}

				// simplest case
				if (clipCode == 0x00)
				{
					// no vertex lies before the front clip plane, just rasterize the triangle.
					rasterizer.vertexA = (Vertex3D) objectVertices.elementAt(triangle.v1);
					rasterizer.vertexB = (Vertex3D) objectVertices.elementAt(triangle.v2);
					rasterizer.vertexC = (Vertex3D) objectVertices.elementAt(triangle.v3);

					if (tessListener != null)
					{
						tessListener.tessellationLevel = 0;
						tessListener.triangleToBeDivided = triangle;
						tessListener.triV1 = rasterizer.vertexA;
						tessListener.triV2 = rasterizer.vertexB;
						tessListener.triV3 = rasterizer.vertexC;
						tessellationLevels = tessListener.getTessellationLevels();

						tessellateTriangle();
					}
					else
						rasterizer.drawTriangle();
				}
				else
				{
					// clip edges against the front clip plane
					Vertex3D
						tri1A, tri1B, tri1C,
						tri2A, tri2B, tri2C;

					boolean
						cut1, cut2;

					v1 = (Vertex3D) objectVertices.elementAt(triangle.v1);
					v2 = (Vertex3D) objectVertices.elementAt(triangle.v2);
					v3 = (Vertex3D) objectVertices.elementAt(triangle.v3);

					switch (clipCode)
					{
						case 1:
							// v1 lies before the front clip plane: two triangles
							cut1=clipEdge(v2, v1, clipVertex1);
							cut2=clipEdge(v3, v1, clipVertex2);
							tri1A = clipVertex1; tri1B = v2; tri1C = v3;
							// The remaining quad (clip1, b, c, clip2) is split into (clip1, b, c)
							// and (clip2, clip1, c).
							tri2A = clipVertex2; tri2B = clipVertex1; tri2C = v3;
							break;
						case 2:
							// v2 lies before the front clip plane: two triangles
							cut1=clipEdge(v3, v2, clipVertex1);
							cut2=clipEdge(v1, v2, clipVertex2);
							tri1A = clipVertex1; tri1B = v3; tri1C = v1;
							tri2A = clipVertex2; tri2B = clipVertex1; tri2C = v1;
							break;
						case 3:
							// v1 and v2 lie before the front clip plane: one triangle
							cut1=clipEdge(v3, v2, clipVertex1);
							cut2=clipEdge(v3, v1, clipVertex2);
							tri1A = v3; tri1B = clipVertex2; tri1C = clipVertex1;
							tri2A = null; tri2B = null; tri2C = null;
							break;
						case 4:
							// v3 lies before the front clip plane: two triangles
							cut1=clipEdge(v1, v3, clipVertex1);
							cut2=clipEdge(v2, v3, clipVertex2);
							tri1A = clipVertex1; tri1B = v1; tri1C = v2;
							tri2A = clipVertex2; tri2B = clipVertex1; tri2C = v2;
							break;
						case 5:
							// v1 and v3 lie before the front clip plane: one triangle
							cut1=clipEdge(v2, v1, clipVertex1);
							cut2=clipEdge(v2, v3, clipVertex2);
							tri1A = v2; tri1B = clipVertex2; tri1C = clipVertex1;
							tri2A = null; tri2B = null; tri2C = null;
							break;
						case 6:
							// v2 and v3 lie before the front clip plane: one triangle
							cut1=clipEdge(v1, v3, clipVertex1);
							cut2=clipEdge(v1, v2, clipVertex2);
							tri1A = v1; tri1B = clipVertex2; tri1C = clipVertex1;
							tri2A = null; tri2B = null; tri2C = null;
							break;

						default:
							tri1A = tri2A = null;
							tri2B = tri1B = tri1C = tri2C = null;
							cut1 = cut2 = false;
					}

					// Both edges must have been cut, or clipVertex1/2 would hold stale data from
					// an earlier triangle.
					if (cut1 && cut2 && (tri1A!=null || tri2A!=null))
					{
						// project the new vertices
						projectVertex(clipVertex1);
						projectVertex(clipVertex2);

						if (smoothShading)
						{
							computeEnvMapCoords(clipVertex1);
							computeEnvMapCoords(clipVertex2);
						}

						patchVerNum += 2;

						// build first polygon
						if (tri1A!=null)
						{
							rasterizer.vertexA = tri1A;
							rasterizer.vertexB = tri1B;
							rasterizer.vertexC = tri1C;

							if (tessListener != null)
							{
								tessListener.tessellationLevel = 0;
								tessListener.triangleToBeDivided = triangle;
								tessListener.triV1 = rasterizer.vertexA;
								tessListener.triV2 = rasterizer.vertexB;
								tessListener.triV3 = rasterizer.vertexC;
								tessellationLevels = tessListener.getTessellationLevels();

								tessellateTriangle();
							}
							else
								rasterizer.drawTriangle();
						}

						// build second polygon (if necessary)
						if (tri2A!=null)
						{
							rasterizer.vertexA = tri2A;
							rasterizer.vertexB = tri2B;
							rasterizer.vertexC = tri2C;

							if (tessListener != null)
							{
								tessListener.tessellationLevel = 0;
								tessListener.triangleToBeDivided = triangle;
								tessListener.triV1 = rasterizer.vertexA;
								tessListener.triV2 = rasterizer.vertexB;
								tessListener.triV3 = rasterizer.vertexC;
								tessellationLevels = tessListener.getTessellationLevels();

								tessellateTriangle();
							}
							else
								rasterizer.drawTriangle();
						}
					}
				}
				renderedTriNum++;
			}
		}
	}

	@Override
	public void swapBuffers()
	{
	}

	/**
	 * Diffuse and specular colours are indexed by normal x and y, using the layout described in
	 * buildLightMap.
	 */
	public static class LightMap
	{
		int[]
			diffuseColors = new int[64 * 64],
			specularColors= new int[64 * 64];

		private LightMap()
		{
		}
	}
}
