/*
 * Holds a rotation as an axis (x, y, z) and an angle, filled directly or converted from a rotation
 * matrix or a quaternion. The matrix conversion normalizes the axis, and so does the quaternion
 * conversion except near the identity; the direct setters keep the axis as given.
 */
package com.dorrenix.minifc.gameengine.j3d.vecmath;

import com.dorrenix.minifc.ministl.MathUtil;

public class AxisAngle4f {
	public float x;
	public float y;
	public float z;
	public float angle;
	
	public AxisAngle4f()
	{
		x = 0.0f;
		y = 0.0f;
		z = 1.0f;
		angle = 0.0f;
	}
	
	public AxisAngle4f(float x, float y, float z, float angle)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.angle = angle;
	}
	
	public AxisAngle4f(AxisAngle4f a1)
	{
		x = a1.x;
		y = a1.y;
		z = a1.z;
		angle = a1.angle;
	}
	
	public AxisAngle4f(Vector3f axis, float angle)
	{
		x = axis.x;
		y = axis.y;
		z = axis.z;
		this.angle = angle;
	}
	
	public AxisAngle4f getClone()
	{
		return new AxisAngle4f(x, y, z, angle);
	}
	
	
	public void set(float x, float y, float z, float angle)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.angle = angle;
	}
	
	public void set(AxisAngle4f a1)
	{
		x = a1.x;
		y = a1.y;
		z = a1.z;
		angle = a1.angle;
	}
	
	public void set(Matrix4f matrix)
	{
		// Example: a 90 degree turn about y has m02 1 and m20 -1, so y is 2 and mag is 2. The
		// trace minus 1 is 0, so atan2(2, 0) gives an angle of pi/2 about (0, 1, 0).
		x = matrix.m21 - matrix.m12;
		y = matrix.m02 - matrix.m20;
		z = matrix.m10 - matrix.m01;

		float mag = x * x + y * y + z * z;

		if (mag > 1e-10f) {
		    mag = (float)Math.sqrt(mag);
		    float sin = 1.0f / mag;
		    x *= sin;
		    y *= sin;
		    z *= sin;
		    angle = MathUtil.atan2(mag, matrix.m00 + matrix.m11 + matrix.m22 - 1.0f);
		    // Negating both axis and angle describes the same rotation, so the result always keeps
		    // y at 0 or above.
		    if (y < 0.0f) {
			x = -x;
			y = -y;
			z = -z;
			angle = -angle;
		    }
		} else {
		    // A near-identity matrix has no usable axis, so it becomes a zero turn about y.
		    x = 0.0f;
		    y = 1.0f;
		    z = 0.0f;
		    angle = 0.0f;
		}
	}
	
	public void set(Quat4f q1)
	{
		float mag = (float)Math.sqrt(q1.x * q1.x +
				q1.y * q1.y +
				q1.z * q1.z);

		// A vector part near zero leaves the axis all zero, but the angle still comes from w: 0
		// for positive w.
		if (mag < 1e-10f) {
		    x = 0.0f;
		    y = 0.0f;
		    z = 0.0f;
		} else {
		    float invMag = 1.0f / mag;
		    x = q1.x * invMag;
		    y = q1.y * invMag;
		    z = q1.z * invMag;
		}
		angle = 2.0f * MathUtil.atan2(mag, q1.w);
	}
	
	public void set(Vector3f axisV, float angle)
	{
		x = axisV.x;
		y = axisV.y;
		z = axisV.z;
		this.angle = angle;
	}
}
