package com.dorrenix.minifc.gameengine.j3d.util;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Quat4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.ministl.MathUtil;

/**
 * A Helper class for simulating Aircraft motion.
 * 
 */
public class Aircraft {
	/**
	 * These scratch objects are shared by every Aircraft, so update must not run on two aircraft
	 * at the same time.
	 */
	private static Vector3f scratchVector = new Vector3f();
	private static Vector3f previousVector = new Vector3f();
	private static Matrix4f rotationMatrix = new Matrix4f();
	private static Quat4f rotationQuat = new Quat4f();

	public float yawV, pitchV, rollV; // Yaw, Pitch, & Roll Velocities
	public float v; // Forward motion Velocity
	public float throttleV; // target Throttle Velocity
	public float trueThrottleV; // current throttle velocity, responding to change with response time
	public float altitudeLimit;
	public float sinRollAngle, sinPitchAngle;
	public int throttle; // Throttle Setting
	public float gearV; // each step of throttle represents a change of throttleV by gearV
	public float averageV;
	
	public float thrustResponseTime; 

	public boolean gravityOn = true;
	public boolean stallOn = true;
	
	public Vector3f vectorV = new Vector3f();
	public Vector3f location = new Vector3f(); // current location of the center of the object in the world-space
	public Vector3f oldLocation = new Vector3f(); // previous location, mostly for use with Collision detection
	public Matrix4f matrix = new Matrix4f(); // orientation (rotation) of the object in the world-space
	
	public Group3D group;

	public float pitch;
	public float yaw;
	public float roll;

	public Aircraft() {
		// nothing to do
	}

/**
 *  Sets the pitch velocity (used for rotating about this plane's horizontal (X-axis or pitch axis)) [radians]
 * @param radians Angular velocity to set pitch rotation.
 */
	public void changePitch(float radians) {
		pitchV = radians;
	}
	/**
	 *  Sets the roll velocity (used for rotating about this plane's forward axis (Z-axis)) [radians]
	 * @param radians Angular velocity to set roll rotation.
	 */
	public void changeRoll(float radians) {
		rollV = radians;
	}

	/**
	 *  Sets the yaw velocity (used for rotating about this plane's vertical axis (Y-axis or yaw axis)) [radians]
	 * @param radians Angular velocity to set yaw rotation.
	 */
	public void changeYaw(float radians) {
		yawV = radians;
	}

/**
 * Set the initial movement velocity at the origin, with no altitude limit.
 * @param newGroup The group on which to apply the rotation
 * @param vel Initial velocity to set
 */
	public void set(Group3D newGroup, float vel) {
		set(newGroup, vel, 0, 0, 0, -1.0f);
	}

/**
 * Set the initial movement velocity and at-rest location and orientation.
 * @param newGroup The group on which to apply the rotation
 * @param vel Initial velocity to set
 * @param x Initial X position to set
 * @param y Initial Y position to set
 * @param z Initial Z position to set
 * @param alti_limit Altitude above which the plane is pulled back down; non-positive to disable.
 */
	public void set(Group3D newGroup, float vel, float x, float y, float z, float alti_limit) {
		group = newGroup;
		v = vel;
		averageV = vel;
		trueThrottleV = vel;
		// These defaults overwrite any earlier gear step and response time on every call.
		gearV = 4.0f;
		thrustResponseTime = 2.0f;
		rollV = 0.0f;
		pitchV = 0.0f;
		yawV = 0.0f;

		location.set(x, y, z);
		oldLocation.set(x, y, z);
		matrix.set(location);
		altitudeLimit = alti_limit;
		// With changemode 0 this leaves throttle at 80 and throttleV equal to vel, so the plane
		// holds its start speed.
		setThrust(0);
	}

	/**
	 * Set the amount of thrust by throttle level change.
	 * 
	 * @param changemode 1 for increase thrust, -1 for decrease thrust, 0 to go idle.
	 */
	public void setThrust(int changemode) {
		// With gearV 4: changemode 1 gives throttle 90 and averageV + 4; -1 gives 75 and averageV
		// - 4; 0 gives 80 and averageV.
		throttle = 80 + (changemode > 0 ? 10 : 5) * changemode;
		throttleV = averageV + gearV * changemode;
	}

	/**
	 * Stop the plane.
	 */
	public void stop() {
		throttle = 0;
		trueThrottleV = 0.0f;
		throttleV = 0.0f;
		v = 0.0f;
	}

	/**
	 * Update the motion & orientation of the plane.
	 * 
	 * @param interval Time interval between the last and the current frame-update.
	 */
	public void update(float interval) {
		update(interval, false);
	}

	/**
	 * Update the motion & orientation of the plane.
	 * 
	 * @param interval Time interval between the last and the current frame-update.
	 * @param calc_angle Set this to calculate Yaw, Pitch and Roll angles.
	 */
	public void update(float interval, boolean calc_angle) {
		// apply throttle response
		trueThrottleV += (throttleV - trueThrottleV) * Math.min(interval / thrustResponseTime, 1);

		// sinPitchAngle still holds last frame's value here. Climbing costs speed and diving adds
		// it: at 0.5 the speed is 0.9 × trueThrottleV, at -0.5 it is 1.4 ×.
		v = trueThrottleV * ((1.0f - (sinPitchAngle > 0 ? 0.2f : 0.8f) * sinPitchAngle));

		float dist = v * interval;

		vectorV.set(0, 0, 1);
		// Local +Z is the nose. vectorV keeps this start-of-frame heading for the angle output at
		// the end.
		matrix.transformNormal(vectorV, vectorV);
		scratchVector.set(vectorV.x * dist, vectorV.y * dist, vectorV.z * dist);
		location.x += scratchVector.x;
		location.y += scratchVector.y;
		location.z += scratchVector.z;

		if (gravityOn) {
			// while moving, banking makes the plane lose height.
			if (v > 0) {
				// A full 90° bank sinks 2 units per second.
				location.y -= Math.abs(sinRollAngle) * 2 * interval;
			}

			sinPitchAngle = vectorV.y;
			
			scratchVector.set(vectorV);
			
			if (this.stallOn) {
				// A nose more than about 58° up stalls and gets random yaw and roll.
				if (sinPitchAngle > 0.85f) {
					// stall
					this.changeYaw(MathUtil.random(-3.0f, 3.0f));
					this.changeRoll(MathUtil.random(-3.0f, 3.0f));
				}
			}

			// Only without pitch input: the nose sinks toward level by half its climb component
			// per second, never below level.
			if ((Math.abs(pitchV) < 0.01f)) {

				if (sinPitchAngle > 0) {
					previousVector.set(scratchVector);
					scratchVector.y -= scratchVector.y * interval * 0.5f;
					if (scratchVector.y < 0.0f)
						scratchVector.y = 0.0f;
	
					Quat4f.makeQuatFromVecs(rotationQuat, previousVector, scratchVector);
					rotationMatrix.set(rotationQuat);
	
					// Pre-multiplying rotates in world space. It also rotates the stored
					// translation, which setTranslation below writes back.
					matrix.mul(rotationMatrix, matrix);
				}
			}

			// The y component of the right-wing axis is the sine of the bank angle.
			scratchVector.set(1, 0, 0);
			matrix.transformNormal(scratchVector, scratchVector);
			sinRollAngle = scratchVector.y;

			
			// With no roll or pitch input, the wings level out by the fraction interval of their
			// tilt each frame.
			if ((Math.abs(rollV) < 0.01f) && (Math.abs(pitchV) < 0.01f))
			{
				previousVector.set(scratchVector);
				scratchVector.y -= scratchVector.y * interval;

				Quat4f.makeQuatFromVecs(rotationQuat, previousVector, scratchVector);
				rotationMatrix.set(rotationQuat);

				matrix.mul(rotationMatrix, matrix);
			}			
		}

		if ((altitudeLimit > 0) && (location.y > altitudeLimit)) {
			// Pulls back part of the excess each frame: 10 units over with interval 0.1 drops 1
			// unit.
			location.y -= (location.y - altitudeLimit) * interval;
		}

		// Restores the position after the world-space rotations above.
		matrix.setTranslation(location);

		// Input rotations are post-multiplied, so they act in the plane's own frame, in roll,
		// pitch, yaw order. Values within ±0.01 are ignored.
		if (Math.abs(rollV) > 0.01f) {
			rotationMatrix.rotZ(rollV * interval);
			matrix.mul(rotationMatrix);
		}

		if (Math.abs(pitchV) > 0.01f) {
			rotationMatrix.rotX(pitchV * interval);
			matrix.mul(rotationMatrix);
		}

		if (Math.abs(yawV) > 0.01f) {
			rotationMatrix.rotY(yawV * interval);
			matrix.mul(rotationMatrix);
		}

		// Inputs decay toward zero and stop there without changing sign: roll at 1 per second,
		// pitch and yaw at 0.5.
		if (rollV > 0) {
			rollV -= interval;
			if (rollV < 0)
				rollV = 0;
		}
		else {
			rollV += interval;
			if (rollV > 0)
				rollV = 0;
		}

		if (pitchV > 0) {
			pitchV -= interval * 0.5f;
			if (pitchV < 0)
				pitchV = 0;
		}
		else {
			pitchV += interval * 0.5f;
			if (pitchV > 0)
				pitchV = 0;
		}

		if (yawV > 0) {
			yawV -= interval * 0.5f;
			if (yawV < 0)
				yawV = 0;
		}
		else {
			yawV += interval * 0.5f;
			if (yawV > 0)
				yawV = 0;
		}

		if (calc_angle) {
			pitch = MathUtil.asin(vectorV.y);
			// Heading measured from +Z toward +X, within 0 to 2π; straight along +Z gives 2π, not
			// 0.
			yaw = (vectorV.x > 0) ? ((vectorV.z > 0) ? MathUtil.asin(vectorV.x) : (3.1415927f - MathUtil.asin(vectorV.x)))
				: (6.2831853f + ((vectorV.z > 0) ? MathUtil.asin(vectorV.x) : (-3.1415927f - MathUtil.asin(vectorV.x))));

			scratchVector.set(0, 1, 0);
			matrix.transformNormal(scratchVector, scratchVector);
			// sinRollAngle is only refreshed while gravityOn. A negative up-axis y means the plane
			// is inverted, so the sign flips.
			roll = MathUtil.asin(sinRollAngle);
			if (scratchVector.y < 0)
				roll = -roll;

		}

		// group may be null; the matrix is then only kept here.
		if (group != null)
			group.matrix.set(matrix);
	}

}
