/*
 * Keeps a body's position, travel direction and vertical speed, and copies its pose into a
 * Group3D. One of the set overloads must run first: it calls reset, stores the group, places
 * location and oldLocation, and takes vectorV from the local +Z axis of matrix. updateLocation
 * reads matrix to find the facing direction, optionally blends vectorV toward it (drifting), moves
 * location, then applies gravity or buoyancy. updateMatrix then writes location and the roll,
 * pitch and yaw rates back into matrix and group.matrix. The static tempVector and tempMatrix are
 * scratch space shared by every instance.
 */
package com.dorrenix.minifc.gameengine.j3d.util;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Quat4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.ministl.MathUtil;

/**
 * Moves a group along its facing direction. updateLocation advances location and updateMatrix
 * writes the orientation and position into group.matrix, so updateLocation must run first each
 * frame.
 */
public class Vehicle {
	/**
	 * updateMatrix copies matrix into this group on every call, so one of the set overloads must
	 * assign it before the first update.
	 */
	public Group3D group;
	
	/**
	 * Cosine between the blended travel direction and the facing direction; it is written only on
	 * frames that drift, and 1 means the two agree.
	 */
	public float driftingAngleCos;
	/**
	 * Signed speed along vectorV; the drift test uses its absolute value, and stop sets it to 0.
	 */
	public float v;
	public Vector3f location = new Vector3f();
	public Vector3f oldLocation = new Vector3f();
	/**
	 * Unit travel direction; it equals the facing direction except while drifting, when it trails
	 * behind it.
	 */
	public Vector3f vectorV = new Vector3f();
	public Matrix4f matrix = new Matrix4f();
	public boolean isInTheAir;
	public boolean isSubmerged;
	public boolean isDrifting;
	/**
	 * Downward acceleration added to vG while isInTheAir (9.8 after reset); B does the same upward
	 * for vB while isSubmerged.
	 */
	public float G;
	public float vG;
	public float B;
	public float vB;
	/**
	 * Speed threshold for drifting: with this default |v| must exceed 100000000, and a value of 0
	 * or less disables drifting.
	 */
	public float driftingV = 100000000;
	public float driftingK = 0.500f;
	
	public float rollV;
	public float pitchV;
	public float yawV;
	
	/**
	 * Last frame's flags, so the first frame in the air or under water restarts vG or vB at 0.
	 */
	private boolean wasInTheAir;
	private boolean wasSubmerged;
	
	/**
	 * Vehicles start in the air with vG at 0, so the first updateLocation begins a fall from rest.
	 */
	private void reset(float speed)
	{
		this.v = speed;
		vG = 0;
		G = 9.8f;
		B = 5.0f;
		rollV = 0;
		pitchV = 0;
		yawV = 0;
		isInTheAir = true;
		wasInTheAir = false;
		isSubmerged = false;
		wasSubmerged = false;
		isDrifting = false;
	}
	
	public void changePitch(float angleV)
	{
		pitchV = angleV;
	}
	
	public void changeRoll(float angleV)
	{
		rollV = angleV;
	}
	
	
	public void changeYaw(float angleV)
	{
		yawV = angleV;
	}
	
	public void set(Group3D group, float speed)
	{
		set(group, speed, 0, 0, 0);
	}
	
	public void set(Group3D group, float speed, float x, float y, float z)
	{
		reset(speed);
		this.group = group;
		location.set(x, y, z);
		oldLocation.set(x, y, z);
		matrix.set(location);
		vectorV.set(0, 0, 1);
		matrix.transformNormal(vectorV);
	}
	
	public void set(Group3D group, float speed, Matrix4f transform)
	{
		reset(speed);
		this.group = group;
		transform.get(tempVector);
		location.set(tempVector.x, tempVector.y, tempVector.z);
		oldLocation.set(tempVector.x, tempVector.y, tempVector.z);
		matrix.set(transform);
		vectorV.set(0, 0, 1);
		matrix.transformNormal(vectorV);
	}
	
	public void stop()
	{
		v = 0;
	}
	
	public void updateLocation(float deltaTime)
	{
		// With climbFactor 0.5, a straight climb (vectorV.y = 1) moves at half of v and a straight dive
		// moves at 1.5 times v.
		float climbFactor = 0.5f;
		
		// climbing slows the vehicle down, descending speeds it up
		float velocity = (1 - climbFactor * vectorV.y) * v * deltaTime;

		// The facing direction comes from matrix as left by the previous updateMatrix, and
		// velocity above used last frame's vectorV.y, so this method reads the pose from one frame
		// earlier.
		tempVector.set(0.0f, 0.0f, 1.0f);
		matrix.transformNormal(tempVector);
		
		float realV = Math.abs(v);
		if (!isInTheAir && driftingV > 0.0f && realV > driftingV)
		{
			// Example: v 200, driftingK 0.5, driftingV 100 and deltaTime 0.1 give 100 * 0.1 / (200
			// * 0.5) = 0.1, inside the 0.03 to 1 crop range, so vectorV moves a tenth of the way
			// toward the facing direction.
			float interpolation = realV * driftingK;
			interpolation = driftingV * deltaTime / interpolation;
			interpolation = MathUtil.crop(interpolation, 0.03f, 1.0f);
			vectorV.interpolate(tempVector, interpolation);
			// angleCos normalizes vectorV in place, which brings it back to unit length after the
			// linear blend has shortened it.
			driftingAngleCos = Vector3f.angleCos(vectorV, tempVector);
			isDrifting = true;
		}
		else
		{
			vectorV.set(tempVector);
			isDrifting = false;
		}
		
		tempVector.set(vectorV.x * velocity, vectorV.y * velocity, vectorV.z * velocity);
		
		location.add(tempVector);
		
		// When both flags are set, gravity applies and buoyancy does not. Example: G 9.8 and
		// deltaTime 0.1 give vG 0.98 on the first frame, so y drops by 0.098.
		if (isInTheAir)
		{
			if (!wasInTheAir)
			{
				vG = 0.0f;
			}
			vG += G * deltaTime;
			location.y -= vG * deltaTime;
		}
		else if (isSubmerged)
		{
			if (!wasSubmerged)
			{
				vB = 0.0f;
			}
			vB += B * deltaTime;
			location.y += vB * deltaTime;
		}
		wasInTheAir = isInTheAir;
		wasSubmerged = isSubmerged;
	}
	
	public void updateMatrix(float deltaTime)
	{
		// Translation is written before the rotations. Roll, pitch and yaw are then multiplied
		// onto matrix in that order, each by rate times deltaTime, and a rate of 0 skips its step.
		matrix.setTranslation(location);
		if (rollV != 0)
		{
			tempMatrix.rotZ(rollV * deltaTime);
			matrix.mul(tempMatrix);
		}
		
		if (pitchV != 0)
		{
			tempMatrix.rotX(pitchV * deltaTime);
			matrix.mul(tempMatrix);
		}
		
		if (yawV != 0.0f)
		{
			tempMatrix.rotY(yawV * deltaTime);
			matrix.mul(tempMatrix);
		}
		group.matrix.set(matrix);
	}
	
	/**
	 * Shared by all vehicles; their contents hold only within a single call.
	 */
	private static Vector3f tempVector = new Vector3f();
	private static Matrix4f tempMatrix = new Matrix4f();
	private static Quat4f tempQuat = new Quat4f();
}
