/*
 * Implements a camera that follows a target: it holds a position, a look-at point and an up axis,
 * and builds view matrices from them only when they are read. setMode picks a mode and a target
 * matrix. Each call to perform then recomputes pos, lookat and up axis from the target's position
 * and orientation, using distance, direction and offset. Every setter of pos, lookat or up axis
 * marks both cached matrices dirty, and getMatrix and getGroupMatrix rebuild them on their next
 * read. Subclasses handle the lens and viewport, and the static factory creates them.
 */
package com.dorrenix.minifc.gameengine.j3d;

import com.dorrenix.minifc.gameengine.j3d.omnig.CameraOmniG;
import com.dorrenix.minifc.gameengine.j3d.opengl.CameraOpenGL;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.ministl.MathUtil;

public abstract class Camera {
	public static final int VOID_MODE=-2;
	public static final int FOCUS_MODE=-1;
	public static final int FIXED_MODE=0;
	public static final int TARGET_X_MODE=1;
	public static final int TARGET_Y_MODE=2;
	public static final int TARGET_Z_MODE=3;
	public static final int CABIN_MODE=4;
	public static final int TRACK_MODE=5;
	public static final int AEROTRACK_MODE=6;
	//track mode that also follows the target's up axis.
	public static final int FIXEDTRACK_MODE=7;
	//track mode whose offset is not rotated by the target matrix.

	public int screenWidth, screenHeight;
	public int aspectRatio;
	public int baseSize;

	public float fov, frontClip, backClip;
	public int fovTan;

	/**
	 * Scratch vectors shared by every Camera instance, so their contents are only meaningful
	 * within one method call.
	 */
	private static Vector3f tempPos = new Vector3f();
	private static Vector3f tempDir = new Vector3f();
	private static Vector3f tempDelta = new Vector3f();
	private static Vector3f tempLookAt = new Vector3f();

	public Vector3f pos;
	public Vector3f lookat;
	public Vector3f upAxis;

	public Vector3f direction;
	public Vector3f offset;
	private Matrix4f matrix;
	private Matrix4f groupMatrix;
	public Scene3D scene;

	//optional listener that sets the original position in fixed mode
	public OriginalPosForFixedModeListener pOriginalPosForFixedModeListener;

	private boolean matrixDirty;
	private boolean groupMatrixDirty;
	public float distance;
	public float delay;
	/**
	 * The delay set by the caller; perform changes delay every frame and starts again from this
	 * value.
	 */
	private float baseDelay;

	private int mode;
	private Matrix4f targetMatrix;

	protected Camera(Scene3D scene, int mode) {

		pos=new Vector3f();
		lookat=new Vector3f();
		upAxis=new Vector3f();
		direction=new Vector3f();
		offset=new Vector3f();
		matrix=new Matrix4f();
		groupMatrix=new Matrix4f();

		this.scene=scene;
		pos.set(0,0,-10);
		lookat.set(0,0,0);
		upAxis.set(0,1,0);
		matrixDirty=true;
		groupMatrixDirty=true;
		distance=10;
		delay=0;

		this.mode=mode;
	}

	/**
	 * Without a listener, puts the camera distance units behind the target along direction, in
	 * target space, and resets up to world Y. This needs a non-null targetMatrix whenever distance
	 * is nonzero and no listener is set.
	 */
	private void resetFixedPos() {
		if (pOriginalPosForFixedModeListener != null) {
			pOriginalPosForFixedModeListener.setOriginalPos();

		} else if (distance != 0) {
			tempPos.set(direction);
			tempPos.scale(-distance);
			targetMatrix.transform(tempPos);
			this.setPos(tempPos);
			tempPos.set(0, 1, 0);
			this.setUpAxis(tempPos);
		}
	}

	public static Camera createCamera(int cameraType,Scene3D scene,
			int screenWidth,int screenHeight,
			float fov,float frontClip,float backClip,int mode) {
		return createCamera(cameraType, scene,
				screenWidth, screenHeight,
				fov, frontClip, backClip,mode, null);
	}

	/**
	 * Case 1 and unknown types return null; 100 and -100 return the passed camera unchanged.
	 */
	public static Camera createCamera(int cameraType,Scene3D scene,
			int screenWidth,int screenHeight,
			float fov,float frontClip,float backClip,int mode, Camera camera) {

		switch (cameraType) {
		case 1:
			return null;
		case 2:
			return new CameraOpenGL(scene,screenWidth,screenHeight,mode,fov,frontClip,backClip);
		case 0:
			return new CameraOmniG(scene,screenWidth,screenHeight,mode,fov,frontClip,backClip);
		case -100:
		case 100:
			return camera;  //reuse the given camera
		}

		return null;

	}

	public void destruct() {
		scene=null;
		pos=null;
		lookat=null;
		upAxis=null;
		direction=null;
		offset=null;
		matrix=null;
		targetMatrix=null;
	}

	/**
	 * Returns the base delay, not the per-frame delay that perform adjusts.
	 */
	public float getDelay() {
		return this.baseDelay;
	}

	public int getFovTan() {
		return this.fovTan;
	}
	public Matrix4f getGroupMatrix() {
		if (groupMatrixDirty) {
			groupMatrix.lookat(pos,lookat,upAxis,false);
			groupMatrixDirty=false;
		}
		return groupMatrix;
	}
	public Vector3f getLookAt() {
		return lookat;
	}

	public Matrix4f getMatrix() {
		if (matrixDirty) {
			matrix.lookat(pos,lookat,upAxis,true);
			matrixDirty=false;
		}
		return matrix;
	}

	public int getMode() {
		return mode;

	}

	public Vector3f getPos() {
		return pos;
	}
	public Matrix4f getTargetMatrix() {
		return targetMatrix;
	}
	public Vector3f getUpAxis() {
		return upAxis;
	}

	/**
	 * Integer math: for baseSize 240 and fovTan 1024, (120<<10)/1024 gives 120. fovTan must be
	 * nonzero, or the integer division throws ArithmeticException.
	 */
	public int getZoomFactor() {
		return (baseSize>>1<<10)/fovTan;

	}

	/**
	 * factor scales how strongly the camera's distance error changes delay in the track modes.
	 * Nothing happens until a target matrix is set.
	 */
	public void perform(float factor) {
		if (mode==VOID_MODE) {
			return;
		}
		if (targetMatrix==null) {
			return;
		}
		switch (mode) {
		case FOCUS_MODE:
			targetMatrix.get(tempPos);
			tempPos.add(direction);
			tempLookAt.add(tempPos,offset);
			setLookAt(tempLookAt);
			break;

		case FIXED_MODE:
			targetMatrix.get(tempPos);
			tempLookAt.add(tempPos,offset);
			this.setLookAt(tempLookAt);
			if (pOriginalPosForFixedModeListener != null) {
				if (pOriginalPosForFixedModeListener.shouldUpdateOriginalPos()) {
					resetFixedPos();
				}

			} else {
				// tempPos still holds the target position, so this is the vector from camera to
				// target. With distance 10, a target 11 away gives 121 > 100 and the camera snaps
				// back.
				tempPos.sub(pos);
				if (tempPos.squareLength()>distance*distance) {
					resetFixedPos();
				}
			}
			break;
		case TARGET_X_MODE:
		case TARGET_Y_MODE:
		case TARGET_Z_MODE:
			targetMatrix.get(tempPos);
			tempLookAt.add(tempPos,offset);
			this.setLookAt(tempLookAt);

			tempDir.set(direction);
			targetMatrix.transformNormal(tempDir);
			// In Y mode the horizontal parts are replaced by a tiny z value, so the vector is
			// almost vertical but never exactly zero.
			if (mode==TARGET_Y_MODE) {
				tempDir.x=0;
				tempDir.z=-0.001f;
			} else {
				tempDir.y=direction.y;
			}
			// Skips normalizing a near-zero vector; the camera then sits at the target position.
			if (tempDir.squareLength()>1e-18f) {
				tempDir.normalize();
				tempDir.scale(distance);
				tempPos.add(tempDir);
			}
			this.setPos(tempPos);
			setIdentityUpAxis();
			break;
		case CABIN_MODE:
			tempPos.scale(distance,direction);
			targetMatrix.transform(tempPos);
			this.setPos(tempPos);

			// Mean of the absolute world coordinates, floored at 10. For example, (3, 6, 30) gives
			// 13.
			float magnitude=(Math.abs(tempPos.x)+Math.abs(tempPos.y)+Math.abs(tempPos.z))*0.33333f;
			if (magnitude<10) {
				magnitude=10;
			}

			//look at a point at least as far away as the camera position
			tempPos.scale(magnitude,direction);
			targetMatrix.transform(tempPos);
			this.setLookAt(tempPos);

			tempPos.set(0,1,0);
			targetMatrix.transformNormal(tempPos);
			setUpAxis(tempPos);
			break;
		case AEROTRACK_MODE:
		case FIXEDTRACK_MODE:
		case TRACK_MODE:
			// A delay of 30 gives fraction 0.7. A delay of 0 gives fraction 1.
			float fraction=1-delay*0.01f;

			targetMatrix.get(tempPos);
			tempLookAt.add(tempPos,offset);
			this.setLookAt(tempLookAt);

			tempPos.set(direction);
			tempPos.scale(distance);
			// Fixed track keeps the offset in world axes around lookat. The other track modes
			// rotate it by the target matrix.
			if (mode == FIXEDTRACK_MODE) {
				tempPos.add(lookat);

			} else {
				targetMatrix.transform(tempPos);
			}
			tempDir.set(pos);
			tempDir.interpolate(tempPos,fraction);
			this.setPos(tempDir);

			// Adjusts delay from how far the camera has strayed. With distance 10 and an actual
			// distance of 12, c = (144-100)/100*factor = 0.44*factor, so a base delay of 50
			// becomes 49.56 when factor is 1. A lower delay raises fraction next frame, and the
			// camera catches up faster.
			tempDelta.sub(pos,lookat);
			float d=distance*distance;
			float c=(tempDelta.squareLength()-d)/d*factor;
			this.delay=baseDelay-c;
			this.delay=MathUtil.crop(delay,0,100);


			if (mode==AEROTRACK_MODE) {
				tempPos.set(0,1,0);
				targetMatrix.transformNormal(tempPos);

				// Blends the target's up vector toward the current up axis by the same delay, so
				// roll follows smoothly.
				tempPos.interpolate(upAxis,1-fraction);
				setUpAxis(tempPos);

			} else {
				setIdentityUpAxis();
			}
		}
	}

	public void setDelay(float delay) {
		this.delay = delay;
		baseDelay=delay;
	}

	//stores the inverse of the given matrix
	public void setGroupMatrix(Matrix4f M) {
		matrix.set(M);
		matrix.invert();
	}

	public void setIdentityUpAxis() {
		// Avoids marking the matrices dirty when the axis is already world Y.
		if (upAxis.x!=0.0f || upAxis.y!=1.0f || upAxis.z!=0.0f) {
			setUpAxis(0,1,0);
		}
	}

	public abstract void setLense(float fov, float frontClip, float backClip);




	public void setLookAt(float x, float y, float z) {
		lookat.x=x;
		lookat.y=y;
		lookat.z=z;
		matrixDirty=true;
		groupMatrixDirty=true;
	}

	public void setLookAt(Vector3f P) {
		lookat.x=P.x;
		lookat.y=P.y;
		lookat.z=P.z;
		matrixDirty=true;
		groupMatrixDirty=true;
	}

	public void setMatrix(Matrix4f M) {
		matrix.set(M);
	}

	public void setMode(int mode,Matrix4f targetMatrix,float distance,float delay,Vector3f direction) {
		this.setMode(mode, targetMatrix, distance, delay, direction, null);
	}

	public void setMode(int mode,Matrix4f targetMatrix,float distance,float delay,Vector3f direction, Vector3f offset) {
		this.mode=mode;
		// Void mode only drops the target; distance, direction and offset keep their old values.
		if (mode==VOID_MODE) {
			this.targetMatrix=null;
			return;
		}
		this.targetMatrix=targetMatrix;
		this.distance=distance;
		this.delay=delay;
		this.baseDelay=delay;

		// Focus mode uses direction as a raw displacement added to the target position, so it
		// keeps its length. Every other mode normalizes the caller's vector in place.
		if (mode!=FOCUS_MODE) {
			direction.normalize();
		}
		this.direction.set(direction);

		//set offset of camera
		if (offset != null) {
			this.offset.set(offset);
		} else {
			this.offset.set(0, 0, 0);
		}

		// Fixed mode places the camera immediately rather than waiting for perform.
		if (this.mode==FIXED_MODE) {
			resetFixedPos();
		}
	}

	public void setPos(float x, float y, float z) {
		pos.x=x;
		pos.y=y;
		pos.z=z;
		matrixDirty=true;
		groupMatrixDirty=true;
	}

	public void setPos(Vector3f P) {
		pos.x=P.x;
		pos.y=P.y;
		pos.z=P.z;
		matrixDirty=true;
		groupMatrixDirty=true;
	}

	public void setTargetMatrix(Matrix4f targetMatrix) {
		this.targetMatrix=targetMatrix;
		// Changing the target in fixed mode places the camera again at once.
		if (this.mode==FIXED_MODE) {
			resetFixedPos();
		}
	}

	public abstract void setViewport(int screenWidth, int screenHeight);
	public void setUpAxis(float x,float y,float z) {
		upAxis.x=x;
		upAxis.y=y;
		upAxis.z=z;
		// A zero vector here would go straight into normalize.
		upAxis.normalize();
		matrixDirty=true;
		groupMatrixDirty=true;
	}

	public void setUpAxis(Vector3f A) {
		upAxis.x=A.x;
		upAxis.y=A.y;
		upAxis.z=A.z;
		upAxis.normalize();
		matrixDirty=true;
		groupMatrixDirty=true;
	}

	//listener for fixed mode that decides when and how the original position is set
	public interface OriginalPosForFixedModeListener {
		boolean shouldUpdateOriginalPos();
		void setOriginalPos();
	}

}
