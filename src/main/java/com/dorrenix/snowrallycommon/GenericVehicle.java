/*
 * Shared base for race vehicles. It loads a 3D model and binds its body, four wheels, materials
 * and a ground shadow, keeps a pool of exhaust fume chips, and animates the wheels from the
 * kinematic model's speed. setUpVehicle and setUpFumes must run before newFume and updateWheels,
 * which use the groups, objects and fume array those two create. Each frame, newFume may release
 * one idle fume, updateFumes moves the visible ones, and updateWheels spins and steers the wheels;
 * driving itself is left to the abstract methods. The static temporaries are scratch space shared
 * by every instance and are overwritten on each call.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.m3g.M3GUtil;
import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.minifc.gameengine.j3d.util.Chip3D;
import com.dorrenix.minifc.gameengine.j3d.util.Vehicle;
import com.dorrenix.minifc.gameengine.j3d.vecmath.AxisAngle4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Quat4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;

public abstract class GenericVehicle {
	public static final int NUM_FUME = 10;

	public static final int STEERING_WHEEL_LEFT = 0;
	public static final int STEERING_WHEEL_RIGHT = 1;
	public static final int STEERING_WHEEL_RECOVER = 2;

	protected static Vector3f tempVec = new Vector3f(), tempVec1 = new Vector3f();
	protected static Matrix4f tempMat = new Matrix4f(), tempMat1 = new Matrix4f();
	protected static Quat4f tempQuat = new Quat4f(), tempQuat1 = new Quat4f();
	protected static AxisAngle4f tempAxisAng = new AxisAngle4f();
	
	public Group3D pGrp;
	public Object3D pObjBody, pObjFLWheel, pObjFRWheel, pObjRLWheel, pObjRRWheel;
	public Material3D pMtlBody, pMtlWheel;
	public Group3D pGrpShadow;

	public Vehicle ktModel = new Vehicle();
	public float bodyW, bodyH, bodyL, centerY, wheelRadiusR;		// R 1/半径
	public Vector3f FWheelCenter = new Vector3f(), RWheelCenter = new Vector3f();
	/**
	 * Rolling rotation about X, rebuilt by updateWheels and applied to every wheel by updateWheel.
	 */
	private Matrix4f wheelRotationMatrix = new Matrix4f();

	public float maxSpeed;
	public int health;

	public int roadCtrlNum;
	public Vector3f[] ppRoadCtrlPoint;
	public int curSegmentNo, curSegmentNoUnwrapped;
	public int curLane;
	public int curCol, curRow;
	public int finishedBlockNum;
	public int leftLaps, checkpointPassed;

	public Fume[] ppFumes = null;
	/**
	 * fumeInterval is fixed at construction from Fume.lifeCycle as it stands then; with 0.5 it
	 * would be 0.05 s, so ten fumes span one lifetime.
	 */
	public float fumeTime = 0, fumeInterval = Fume.lifeCycle / NUM_FUME;
	public float strWheelAngle = 0;
	private float wheelRotation = 0;

	public float totalTime = 0;

	public boolean autoAcc = false, autoSteering, wrongWay = false;
	public boolean isCivilVehicle = false, isMyVehicle = false;
	public boolean finished = false;

	public GenericVehicle() {
	}

	public void destruct() {
		pGrp = null;
		pGrpShadow = null;

		ktModel = null;
	}

	public abstract void brake(float elapsedTime);

	/**
	 * Resets the timer to zero once the interval is passed and starts the first idle fume; if all
	 * ten are visible, none is emitted. The spawn point is 20% of the body height down and half
	 * its length back, e.g. (0, -0.2, -2) for height 1 and length 4. That point is moved into
	 * world space and used as the translation of a copy of the vehicle matrix.
	 */
	public void newFume(float elapsedTime) {
		fumeTime += elapsedTime;
		if (fumeTime > fumeInterval) {
			fumeTime = 0;

			float heightOffset = bodyH * -0.2f, lengthOffset = bodyL * -0.5f;

			for (int i = 0; i < NUM_FUME; ++i) {
				Fume fume = ppFumes[i];

				if (!fume.pGrp.visible) {
					tempVec.set(0, heightOffset, lengthOffset);
					pGrp.matrix.transform(tempVec);

					tempMat.set(pGrp.matrix);
					tempMat.setTranslation(tempVec);

					fume.start(ktModel.v, tempMat);

					break;
				}
			}
		}
	}

	/**
	 * Builds ten hidden billboard chips that cycle through the three smoke textures (0, 1, 2, 0,
	 * ...) and adds them to the scene from last to first.
	 */
	public void setUpFumes(GenericCanvas canvas, String commonModelDir, float scale) {
		Fume.lifeCycle = 0.5f;

		// fume
		ppFumes = new Fume[NUM_FUME];
		
		Texture[] ppTextures = new Texture[3];		// 3 types of smokes
		ppTextures[0] = canvas.imageWarehouse.getTexture(commonModelDir, "common/smoke1.jpg", true);
		ppTextures[1] = canvas.imageWarehouse.getTexture(commonModelDir, "common/smoke2.jpg", true);
		ppTextures[2] = canvas.imageWarehouse.getTexture(commonModelDir, "common/smoke3.jpg", true);
				
		for (int i = 0; i < NUM_FUME; ++i) {
			Fume fume = ppFumes[i] = new Fume(new Chip3D(0.01f * scale, 100, 90, 2, null, ppTextures[i % 3]));
			
			Chip3D pFumeGrp = (Chip3D) fume.pGrp;
			pFumeGrp.getObject().zBias = 65536;
			
			fume.pMtl = pFumeGrp.getMaterial();
			fume.pMtl.color = canvas.fumeColor;
			fume.pMtl.texture = null;

			MiscUtil.quarterTextureCoordinate(pFumeGrp);

			pFumeGrp.billboard = 2;
			pFumeGrp.visible = false;		// activated on demand
		}

		for (int i = NUM_FUME - 1; i >= 0; --i) {
			canvas.pScene3D.addGroup("fume", ppFumes[i].pGrp);
		}
	}

	public abstract void speedUp(float elapsedTime);

	public abstract void straightWheel();

	/**
	 * userDefined links the scene group back to this vehicle, and the dummy object is dropped
	 * before the parts are looked up by name.
	 */
	public void setUpVehicle(GenericCanvas canvas, String modelDirRoot, String commonModelDir, String modelName, float scale, int renderType) {
		pGrp = canvas.modelWarehouse.getModel(commonModelDir, modelName + ".3DS", scale, canvas.imageWarehouse);
		pGrp.userDefined = this;
		pGrp.cullingPolicy = 0;
		canvas.pScene3D.addGroup(modelName, pGrp);
		pGrp.removeObject("dummy");

		pObjBody = pGrp.getObject("body");
		pObjFLWheel = pGrp.getObject("flwheel");
		pObjFRWheel = pGrp.getObject("frwheel");
		pObjRLWheel = pGrp.getObject("rlwheel");
		pObjRRWheel = pGrp.getObject("rrwheel");

		pMtlBody = pGrp.getMaterial("body");
		pMtlWheel = pGrp.getMaterial("wheel");

		pMtlBody.texture = canvas.imageWarehouse.getTexture(commonModelDir, modelName + ".jpg", true);
		Texture wheelTexture = canvas.imageWarehouse.getTexture(commonModelDir, "common/wheel.gif", true);	// use common dir for the wheel tire

		pMtlWheel.opamap = pMtlWheel.texture = wheelTexture;
		pMtlWheel.alphaTestColor = pMtlWheel.texture.bitmap.transparentColor;
		pMtlWheel.alphaTest = true;
		
		pGrp.build();
		
		pGrp.buildExtraDataFor3D(renderType);
		
		// Type 1 preloads textures through M3G and any higher type through OpenGL; both then
		// discard the raw model data, while 0 keeps it.
		if (renderType > 0) {
			if (renderType == 1) {		// M3G
				M3GUtil.preloadAllTexturesToGPU(pGrp);
			} else {
				OpenGLUtil.preloadAllTexturesToGPU(pGrp);
			}
			
			pGrp.destructRawData();
		}

		bodyW = pObjBody.dimension.x;
		bodyH = pObjBody.dimension.y;
		bodyL = pObjBody.dimension.z;
		centerY = bodyH * 0.6f;
		
		// Half the wheel height is its radius: a height of 0.5 gives radius 0.25 and wheelRadiusR
		// 4.
		wheelRadiusR = 1.0f / (pObjFLWheel.dimension.y * 0.5f);

		// shadow
		Texture shadow = canvas.imageWarehouse.getTexture(commonModelDir, "common/shadow.gif", true);
		pGrpShadow = new Chip3D(0.01f, (int) (bodyW * 60), (int) (bodyL * 55), 1, null, shadow);
		pGrpShadow.cullingPolicy = 0;

		if (renderType == 1) {
			pGrpShadow.setZBias(65536);
		} else {
			pGrpShadow.setZBias(0.01f);
		}
		pGrpShadow.setPerspectiveCorrection(true);
		
		Material3D pMtlShadow = ((Chip3D) pGrpShadow).getMaterial();
		pMtlShadow.color = 0x00000000;
		pMtlShadow.doubleSide = true;

		canvas.pScene3D.addGroup("shadow", pGrpShadow);
	}

	public abstract void update(float elapsedTime);

	public void updateFumes(float elapsedTime) {
		if (ppFumes != null) {
			for (int i = 0; i < NUM_FUME; ++i) {
				Fume fume = ppFumes[i];
				if (fume.pGrp.visible) {
					fume.fly(elapsedTime);
				}
			}
		}
	}

	/**
	 * Translates to the wheel centre, optionally steers about Y, applies the shared roll, then
	 * translates back, so both rotations pivot on the wheel's own centre. While airborne, the m13
	 * term drops by 3% of the body height.
	 */
	public void updateWheel(Object3D wheel, float yRot) {
		Matrix4f matrix = wheel.matrix;
		Vector3f center = wheel.center;

		float x = center.x, y = center.y, z = center.z;
		matrix.set(x, y, z);

		// rotation
		if (yRot != 0) {
			tempMat.rotY(yRot);
			matrix.mul(tempMat);
		}

		matrix.mul(wheelRotationMatrix);

		tempMat.set(-x, -y, -z);
		matrix.mul(tempMat);

		if (ktModel.isInTheAir) {
			matrix.m13 -= bodyH * 0.03f;
		}
	}

	/**
	 * The front wheels steer by 30% of strWheelAngle, mirrored when reversing. As an example of
	 * roll, speed 20, a 0.05 s frame and wheelRadiusR 4 add 4 radians.
	 */
	public void updateWheels(float elapsedTime) {
		float strWheelYRot = strWheelAngle * 0.3f;
		if (ktModel.v < 0) {		// reverse
			strWheelYRot = -strWheelYRot;
		}

		// Rolling angle is distance / radius: speed × elapsedTime × wheelRadiusR.
		wheelRotation += ktModel.v * elapsedTime * wheelRadiusR;
		wheelRotationMatrix.rotX(wheelRotation);

		updateWheel(pObjFLWheel, strWheelYRot);
		updateWheel(pObjFRWheel, strWheelYRot);

		updateWheel(pObjRLWheel, 0);
		// The rear-right wheel copies the rear-left matrix instead of rebuilding it; the rear
		// wheels never steer.
		pObjRRWheel.matrix.set(pObjRLWheel.matrix);
	}

	public abstract void turn(int side, float elapsedTime);
}
