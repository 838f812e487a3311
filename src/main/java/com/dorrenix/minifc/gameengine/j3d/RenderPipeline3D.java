/*
 * Provides the shared core of a 3D render pipeline: a factory that picks a concrete pipeline from
 * an integer id, a fixed-point bounding-sphere culling test, camera and screen projection of
 * points, a depth sort for objects and billboard matrix adjustment. Subclasses supply buffer
 * access, texture upload, light maps and per-object rendering. Each pipeline keeps a reference to
 * its Scene3D and reads the scene's camera for transforms, field of view, aspect ratio and screen
 * size. Several methods write into shared static scratch vectors and matrices.
 */
package com.dorrenix.minifc.gameengine.j3d;

import com.dorrenix.minifc.gameengine.RenderPipeline;
import com.dorrenix.minifc.gameengine.j3d.omnig.RenderPipeline3DOmniG;
import com.dorrenix.minifc.gameengine.j3d.opengl.RenderPipeline3DOpenGL;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Tuple3f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Tuple3i;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.ArrayList;

public abstract class RenderPipeline3D extends RenderPipeline
{
	public static final int TEXTURE_QUALITY_LOW  = 0;
	public static final int TEXTURE_QUALITY_HIGH = 1;

	/**
	 * Static, so one setting applies to every pipeline; holds one of the TEXTURE_QUALITY
	 * constants.
	 */
	public static int textureQuality = TEXTURE_QUALITY_HIGH;

	public boolean offscreenRendering;

	public RenderPipelineErrorListener pRenderPipelineErrorListener;

	public Scene3D scene;

	public ArrayList _objectQueue;

	public int renderedTriNum;
	public int projectedObjNum;
	public int projectedGrpNum;
	public int projectedVerNum;
	/**
	 * Front and back clip depths in 16.16 fixed point, compared in branchCulling against the
	 * fixed-point camera-space z of a sphere center.
	 */
	public int _iFrontClip;
	public int _iBackClip;

	public Material3D _curMaterial;

	public boolean shadingInCameraSystem;

	protected RenderPipeline3D(int pipeline, Scene3D scene)
	{
		super(pipeline);

		this.scene = scene;
		// Defaults to whether the desktop has a double buffer.
		offscreenRendering = Desktop.hasDoubleBuffer;
		_objectQueue = new ArrayList(128, "RenderPipeline3D._objectQueue");
	}

	public static RenderPipeline3D
	createRenderPipeline3D(int pipeline, Scene3D scene)
	{
		return createRenderPipeline3D(pipeline, scene, null);
	}

	public static RenderPipeline3D
	createRenderPipeline3D(int pipeline, Scene3D scene, RenderPipeline3D newRenderPipeline3D)
	{
		RenderPipeline3D renderPipeline = null;

		// Ids 100 and -100 return the caller's pipeline as given, 0 and 2 build the OmniG and
		// OpenGL pipelines, and any other id returns null.
		switch (pipeline)
		{
			case -100:
			case 100:
				renderPipeline = newRenderPipeline3D;
				break;

			case 0:

				renderPipeline = new RenderPipeline3DOmniG(scene);

				break;

			case 2:

				renderPipeline = new RenderPipeline3DOpenGL(scene);

				break;

			default:

				break;
		}

		return renderPipeline;
	}

	/**
	 * Returns true when a sphere with its center in camera space lies fully outside the depth
	 * range or the view frustum; the radius is padded by 10 percent.
	 */
	protected boolean branchCulling(Vector3f centerInCS,float radius)
	{
		// coordinates are compared in 16.16 fixed point
		int ir = (int) (1.1f * radius * 65536.0f);

		boolean bCulled = false;

		int iCenterZ = (int) (centerInCS.z * 65536.0f);

		// Example: radius 1 gives ir of about 72089, so a center may sit up to about 1.1 units
		// beyond either clip depth and still pass.
		if (iCenterZ <= _iBackClip + ir && iCenterZ >= _iFrontClip - ir)
		{
			int iCenterX = (int) (centerInCS.x * 65536.0f);

			int iCenterY = (int) (centerInCS.y * 65536.0f);

			Camera camera = scene.camera;

			// The half-width of the view at the sphere's far depth is the depth shifted down 10
			// bits, times the camera's fovTan.
			int fHRange = (Math.abs(iCenterZ + ir) >> 10) * camera.fovTan;

			int fVRange;

			// aspect ratio is fixed point with 1024 as 1.0
			if (camera.aspectRatio < 1024)
			{
				// Divides before shifting; with aspectRatio 512 (0.5) the vertical range becomes
				// twice the horizontal one.
				fVRange = fHRange / camera.aspectRatio << 10;
			}
			else
			{
				fVRange = fHRange;
				// With aspectRatio 2048 the horizontal range is doubled and the vertical range
				// keeps the unscaled value.
				fHRange = camera.aspectRatio * (fHRange >> 10);
			}

			if (Math.abs(iCenterX) - ir > fHRange || Math.abs(iCenterY) - ir > fVRange)
			{
				bCulled = true;
			}
		}
		else
		{
			bCulled = true;
		}

		return bCulled;
	}

	public abstract void preloadAllTexturesToGPU(Group3D mesh);

	public void
	getCoordinateInCamera(Tuple3f coordinate)
	{
		if (scene.isInitialized())
		{
			tempPoint.set(coordinate.x, coordinate.y, coordinate.z);
			// Applies the camera matrix through the static tempPoint, so the caller's tuple is
			// overwritten with its camera-space coordinates.
			scene.camera.getMatrix().transform(tempPoint);
			coordinate.x = tempPoint.x;
			coordinate.y = tempPoint.y;
			coordinate.z = tempPoint.z;
		}
	}

	/**
	 * Shared scratch vector for every instance.
	 */
	private static Vector3f tempPoint = new Vector3f();

	public float
	getCoordinateOnScreen(Tuple3i onScreen, Tuple3f inCamera)
	{
		float projectionRatio = 0f;

		if (scene.isInitialized())
		{
			getCoordinateInCamera(inCamera);

			int screenW = scene.camera.screenWidth;

			int screenH = scene.camera.screenHeight;

			// Perspective divide. Example: zoom 200, camera x 1, z 10 gives a ratio of 20, so on a
			// 240-wide screen onScreen.x = 120 + 20 = 140.
			projectionRatio = scene.camera.getZoomFactor() / inCamera.z;

			onScreen.x = (screenW >> 1) + (int) (inCamera.x * projectionRatio);

			// Screen y grows downward, so camera y is negated.
			onScreen.y = (screenH >> 1) + (int) (-inCamera.y * projectionRatio);

			onScreen.z = (int) inCamera.z;
		}

		return projectionRatio;
	}

	// three-way quicksort by centerZ, far objects first
	public void
	sortObjects(Object[] objects, int offset, int leftP, int rightP)
	{
		// Bentley-McIlroy partitioning over objects[offset+leftP..offset+rightP], both bounds
		// inclusive, with the last element as pivot. Keys equal to the pivot are parked at the far
		// ends, p on the left and q on the right, then moved to the middle.
		int p = leftP - 1;
		if (rightP > leftP)
		{
			int i, j, q, mid = ((Object3D) objects[offset + rightP]).centerZ;
			i = p;
			j = rightP;
			q = rightP;
			Object temp;
			do
			{
				do
				{
					i++;
				}
				while (((Object3D) objects[offset + i]).centerZ > mid);
				do
				{
					j--;
				}
				while (((Object3D) objects[offset + j]).centerZ < mid && j != leftP);
				if (i < j)
				{
					temp = objects[offset + i];
					objects[offset + i] = objects[offset + j];
					objects[offset + j] = temp;
					if (((Object3D) objects[offset + i]).centerZ == mid)
					{
						temp = objects[offset + ++p];
						objects[offset + p] = objects[offset + i];
						objects[offset + i] = temp;
					}
					if (((Object3D) objects[offset + j]).centerZ == mid)
					{
						temp = objects[offset + j];
						objects[offset + j] = objects[offset + --q];
						objects[offset + q] = temp;
					}
				}
			}
			while (i < j);

			// Puts the pivot at the partition point i.
			temp = objects[offset + i];
			objects[offset + i] = objects[offset + rightP];
			objects[offset + rightP] = temp;
			j = i - 1;
			i = i + 1;
			// Swaps the equal keys parked on the left and right into the slots beside the pivot,
			// leaving j and i as the inner bounds of the two unsorted halves.
			for (int k = leftP; k < p; k++)
			{
				temp = objects[offset + k];
				objects[offset + k] = objects[offset + j];
				objects[offset + j] = temp;
				j--;
			}
			for (int k = rightP - 1; k > q; k--)
			{
				temp = objects[offset + i];
				objects[offset + i] = objects[offset + k];
				objects[offset + k] = temp;
				i++;
			}

			// Only elements strictly nearer or strictly farther than the pivot are sorted again,
			// so runs of equal depth end the recursion early.
			sortObjects(objects, offset, leftP, j);
			sortObjects(objects, offset, i, rightP);
		}
	}

	public abstract void swapBuffers();

	public abstract Bitmap getPixelBuffer();

	public abstract int[] getZBuffer();

	public abstract int getZBufferPixel(int x, int y);

	public abstract void renderObject(Object3D object);

	public abstract void buildLightMap();

	private static Vector3f forwardVector = new Vector3f();
	private static Vector3f upVector = new Vector3f();
	private static Vector3f rightVector = new Vector3f();
	private static Matrix4f billboardRotation = new Matrix4f();

	/**
	 * Type 2 drops all rotation. Type 1 turns only about the world Y axis. Other types leave the
	 * matrices untouched. worldMatrix is modified in place.
	 */
	public void
	modifyMatrixForBillBoard(int type, Matrix4f cameraMatrix,
			Matrix4f worldMatrix, Matrix4f modelViewMatrix)
	{
		if (type == Group3D.BILLBOARD_ON_POINT)
		{
			modelViewMatrix.clearRotation();
		}
		else if (type == Group3D.BILLBOARD_ON_AXIS)
		{
			// Takes the model's z axis as seen in camera space, then builds a basis around world
			// up: right is up cross forward, normalized, and forward is rebuilt as right cross up
			// so all three axes are orthogonal.
			forwardVector.set(0, 0, 1);

			modelViewMatrix.transformNormal(forwardVector);

			upVector.set(0, 1, 0);

			rightVector.cross(upVector, forwardVector);

			rightVector.normalize();

			forwardVector.cross(rightVector, upVector);

			billboardRotation.m00 = rightVector.x;
			billboardRotation.m01 = rightVector.y;
			billboardRotation.m02 = rightVector.z;
			billboardRotation.m10 = upVector.x;
			billboardRotation.m11 = upVector.y;
			billboardRotation.m12 = upVector.z;
			billboardRotation.m20 = forwardVector.x;
			billboardRotation.m21 = forwardVector.y;
			billboardRotation.m22 = forwardVector.z;

			// The rotation is post-multiplied into worldMatrix and the model-view is rebuilt from
			// it, so calling this again on the same worldMatrix stacks the rotation.
			worldMatrix.mul(billboardRotation);

			modelViewMatrix.mul(cameraMatrix, worldMatrix);
		}
	}

	public void destruct()
	{
		this.scene = null;
		// The queue is released before the base class runs its own destruct.
		this._objectQueue.destruct();
		this._objectQueue = null;
		super.destruct();
	}

	public interface RenderPipelineErrorListener
	{
		public abstract void handleError(int event_id);
	}
}
