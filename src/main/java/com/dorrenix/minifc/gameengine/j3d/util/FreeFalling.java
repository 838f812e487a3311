package com.dorrenix.minifc.gameengine.j3d.util;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Quat4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;

/**
 * A Helper class for simulating Free-Falling motion of gravity-driven objects.
 * 
 */
public class FreeFalling {
	/**
	 * Shared by every FreeFalling, so update must not run on two objects at the same time.
	 */
	private static Vector3f scratchVector = new Vector3f();
	private static Vector3f referenceVector = new Vector3f();
	private static Quat4f rotationQuat = new Quat4f();

	public float v, G; // Forward motion's start velocity, and gravity constant.
	public float vG; // Current downward velocity caused by gravity

	public Vector3f location = new Vector3f(); // current location of the center of the object in the world-space
	public Vector3f oldLocation = new Vector3f(); // previous location, mostly for use with Collision detection
	public Matrix4f matrix = new Matrix4f(); // orientation (rotation) of the object in the world-space
	public Matrix4f initialMatrix = new Matrix4f();
	public Matrix4f scaleMatrix = new Matrix4f(); // object scale, kept on group.matrix by update

	public Group3D group;

	public FreeFalling() {
		// nothing to do
	}

	public void beginFalling() {
		vG = 0.0f;
	}

	public void set(Group3D newGroup, float initialVelocity, float x, float y, float z, float scale) {
		group = newGroup;

		v = initialVelocity;
		vG = 0.0f;
		// Gravity restarts at 9.8 on every set call, overriding any earlier change to G.
		G = 9.8f;

		location.set(x, y, z);
		oldLocation.set(x, y, z);
		matrix.set(location);
		initialMatrix.set(matrix);

		// group must be non-null here, unlike in update. The scale is set before the translation
		// is written.
		group.matrix.setScale(scale, scale, scale);
		scaleMatrix.setScale(scale, scale, scale);

		group.matrix.setTranslation(location);
	}

	/**
	 * Set the start motion initial velocity, translation matrix, and directional matrix.
	 * 
	 * @param newGroup The group on which the motion should apply.
	 * @param initialVelocity Initial forward motion velocity.
	 * @param new_orientation Directional matrix. Simulated movement will be moving to the axis this directional matrix points to.
	 */
	public void set(Group3D newGroup, float initialVelocity, Matrix4f new_orientation) {
		set(newGroup, initialVelocity, new_orientation, 1.0f);
	}

	/**
	 * Set the start motion initial velocity, translation matrix, directional matrix, and object scale .
	 * 
	 * @param newGroup The group on which the motion should apply.
	 * @param initialVelocity Initial forward motion velocity.
	 * @param new_orientation Directional matrix. Simulated movement will be moving to the axis this directional matrix points to.
	 * @param scale Scale factor for the object on which the motion is applied.
	 */
	public void set(Group3D newGroup, float initialVelocity, Matrix4f new_orientation, float scale) {
		group = newGroup;

		v = initialVelocity;
		vG = 0.0f;
		G = 9.8f;

		// The start position is taken from the translation part of the orientation matrix.
		new_orientation.get(scratchVector);

		location.set(scratchVector.x, scratchVector.y, scratchVector.z);
		oldLocation.set(scratchVector.x, scratchVector.y, scratchVector.z);
		matrix.set(new_orientation);
		// Kept so the forward push can use the launch heading after matrix is rebuilt from the
		// flight path.
		initialMatrix.set(new_orientation);

		group.matrix.setScale(scale, scale, scale);
		scaleMatrix.setScale(scale, scale, scale);

		group.matrix.setTranslation(location);
	}

	/**
	 * Automatic update motion state & orientation of the object.
	 * 
	 * @param interval Time interval to cover between the last and the current frame-update.
	 */
	public void update(float interval) {
		update(interval, false);
	}

	/**
	 * Update motion state & orientation of the object.
	 * 
	 * @param interval Time interval to cover between the last and the current frame-update.
	 * @param update_directional_matrix Set to true to match the object's directional matrix with the current velocity direction.
	 */
	public void update(float interval, boolean update_directional_matrix)
	{
		// Saved before moving so collision checks can use the segment from oldLocation to
		// location.
		oldLocation.set(location);

		scratchVector.set(0, 0, v * interval);

		// Forward travel runs along local +Z. It uses the fixed launch heading when matrix is
		// being re-aimed, otherwise the current matrix.
		if (update_directional_matrix)
			initialMatrix.transformNormal(scratchVector);
		else
			matrix.transformNormal(scratchVector);

		// Gravity effect
		vG += (G * interval);
		// vG grows before the drop is applied: with interval 0.1 the first step gives vG 0.98 and
		// a drop of 0.098.
		scratchVector.y += -vG * interval;

		if (update_directional_matrix) {
			referenceVector.set(0, 0, 1);
			// Points local +Z along this frame's displacement. matrix is rebuilt from the rotation
			// alone, and the translation is written right after.
			Quat4f.makeQuatFromVecs(rotationQuat, referenceVector, scratchVector);
			matrix.set(rotationQuat);
		}

		location.add(scratchVector);
		matrix.setTranslation(location);

		// group may be null; the motion is then only kept in matrix.
		if (group != null)
			group.matrix.mul(matrix, scaleMatrix);
	}

}
