package com.dorrenix.minifc.gameengine.j3d.vecmath;

import com.dorrenix.minifc.ministl.MathUtil;

/**
 * 4x4 matrix. mRC is row R, column C; points are column vectors, so the translation is m03, m13
 * and m23, and mul(a, b) applies b first.
 *
 * Camera space has x to the right, y up and z forward: visible points have z > 0.
 */
public class Matrix4f {
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;

	/**
	 * 创建一个单位矩阵
	 */
	public Matrix4f()
	{
		setIdentity();
	}

	public void setIdentity()
	{
		m00 = 1f; m01 = 0f; m02 = 0f; m03 = 0f;
		m10 = 0f; m11 = 1f; m12 = 0f; m13 = 0f;
		m20 = 0f; m21 = 0f; m22 = 1f; m23 = 0f;
		m30 = 0f; m31 = 0f; m32 = 0f; m33 = 1f;
	}

	public void set(Matrix4f m1)
	{
		m00 = m1.m00; m01 = m1.m01; m02 = m1.m02; m03 = m1.m03;
		m10 = m1.m10; m11 = m1.m11; m12 = m1.m12; m13 = m1.m13;
		m20 = m1.m20; m21 = m1.m21; m22 = m1.m22; m23 = m1.m23;
		m30 = m1.m30; m31 = m1.m31; m32 = m1.m32; m33 = m1.m33;
	}

	/**
	 * Rotation of a unit quaternion, with no translation.
	 */
	public void set(Quat4f q1)
	{
		setIdentity();
		m00 = 1f - 2f * q1.y * q1.y - 2f * q1.z * q1.z;
		m01 = 2f * (q1.x * q1.y - q1.w * q1.z);
		m02 = 2f * (q1.x * q1.z + q1.w * q1.y);

		m10 = 2f * (q1.x * q1.y + q1.w * q1.z);
		m11 = 1f - 2f * q1.x * q1.x - 2f * q1.z * q1.z;
		m12 = 2f * (q1.y * q1.z - q1.w * q1.x);

		m20 = 2f * (q1.x * q1.z - q1.w * q1.y);
		m21 = 2f * (q1.y * q1.z + q1.w * q1.x);
		m22 = 1f - 2f * q1.x * q1.x - 2f * q1.y * q1.y;
	}

	/**
	 * Rotation about the axis, with no translation. A zero axis gives the identity.
	 */
	public void set(AxisAngle4f a1)
	{
		setIdentity();
		float mag = (float)Math.sqrt(a1.x * a1.x + a1.y * a1.y + a1.z * a1.z);
		if (mag < 1e-10f)
		{
			return;
		}
		mag = 1f / mag;
		float ax = a1.x * mag;
		float ay = a1.y * mag;
		float az = a1.z * mag;

		float sin = MathUtil.sin(a1.angle);
		float cos = MathUtil.cos(a1.angle);
		float t = 1f - cos;

		m00 = t * ax * ax + cos;
		m01 = t * ax * ay - sin * az;
		m02 = t * ax * az + sin * ay;

		m10 = t * ax * ay + sin * az;
		m11 = t * ay * ay + cos;
		m12 = t * ay * az - sin * ax;

		m20 = t * ax * az - sin * ay;
		m21 = t * ay * az + sin * ax;
		m22 = t * az * az + cos;
	}

	/**
	 * Identity plus translation.
	 */
	public void set(Vector3f v1)
	{
		set(v1.x, v1.y, v1.z);
	}

	/**
	 * Identity plus translation.
	 */
	public void set(float x, float y, float z)
	{
		setIdentity();
		m03 = x;
		m13 = y;
		m23 = z;
	}

	public void setTranslation(Vector3f v1)
	{
		m03 = v1.x;
		m13 = v1.y;
		m23 = v1.z;
	}

	public void setTranslation(float x, float y, float z)
	{
		m03 = x;
		m13 = y;
		m23 = z;
	}

	/**
	 * Copies only the 3x3 rotation part.
	 */
	public void setRotation(Matrix4f m1)
	{
		m00 = m1.m00; m01 = m1.m01; m02 = m1.m02;
		m10 = m1.m10; m11 = m1.m11; m12 = m1.m12;
		m20 = m1.m20; m21 = m1.m21; m22 = m1.m22;
	}

	/**
	 * The 3x3 part becomes the identity; the translation is kept.
	 */
	public void clearRotation()
	{
		m00 = 1f; m01 = 0f; m02 = 0f;
		m10 = 0f; m11 = 1f; m12 = 0f;
		m20 = 0f; m21 = 0f; m22 = 1f;
	}

	/**
	 * The 3x3 part becomes the scale, replacing any rotation; the translation is kept.
	 */
	public void setScale(float sx, float sy, float sz)
	{
		m00 = sx; m01 = 0f; m02 = 0f;
		m10 = 0f; m11 = sy; m12 = 0f;
		m20 = 0f; m21 = 0f; m22 = sz;
	}

	public void rotX(float angle)
	{
		float sin = MathUtil.sin(angle);
		float cos = MathUtil.cos(angle);
		setIdentity();
		m11 = cos; m12 = -sin;
		m21 = sin; m22 = cos;
	}

	public void rotY(float angle)
	{
		float sin = MathUtil.sin(angle);
		float cos = MathUtil.cos(angle);
		setIdentity();
		m00 = cos; m02 = sin;
		m20 = -sin; m22 = cos;
	}

	public void rotZ(float angle)
	{
		float sin = MathUtil.sin(angle);
		float cos = MathUtil.cos(angle);
		setIdentity();
		m00 = cos; m01 = -sin;
		m10 = sin; m11 = cos;
	}

	/**
	 * OpenGL perspective projection of a view looking down -z. fovDeg spans the shorter side of
	 * the viewport, as Camera.getZoomFactor does with baseSize.
	 */
	public void getPerspectiveByFov(float fovDeg, float aspect, float near, float far)
	{
		float f = 1f / (float)Math.tan(MathUtil.deg2rad(fovDeg) * 0.5f);
		setIdentity();
		if (aspect >= 1f)
		{
			m00 = f / aspect;
			m11 = f;
		}
		else
		{
			m00 = f;
			m11 = f * aspect;
		}
		m22 = (far + near) / (near - far);
		m23 = 2f * far * near / (near - far);
		m32 = -1f;
		m33 = 0f;
	}

	/**
	 * eye looks at target. view true gives the view matrix (world to camera, target on the +z
	 * axis); false gives its inverse, the camera's own placement in the world.
	 */
	public void lookat(Vector3f eye, Vector3f target, Vector3f up, boolean view)
	{
		tempForward.sub(target, eye);
		tempForward.normalize();
		tempRight.cross(up, tempForward);
		tempRight.normalize();
		tempUp.cross(tempForward, tempRight);

		if (view)
		{
			m00 = tempRight.x;   m01 = tempRight.y;   m02 = tempRight.z;
			m10 = tempUp.x;      m11 = tempUp.y;      m12 = tempUp.z;
			m20 = tempForward.x; m21 = tempForward.y; m22 = tempForward.z;
			m03 = -tempRight.dot(eye);
			m13 = -tempUp.dot(eye);
			m23 = -tempForward.dot(eye);
		}
		else
		{
			m00 = tempRight.x; m01 = tempUp.x; m02 = tempForward.x;
			m10 = tempRight.y; m11 = tempUp.y; m12 = tempForward.y;
			m20 = tempRight.z; m21 = tempUp.z; m22 = tempForward.z;
			m03 = eye.x;
			m13 = eye.y;
			m23 = eye.z;
		}
		m30 = 0f; m31 = 0f; m32 = 0f; m33 = 1f;
	}

	/**
	 * this = this * m1
	 */
	public void mul(Matrix4f m1)
	{
		mul(this, m1);
	}

	/**
	 * this = m1 * m2. Results go into locals first, so m1 or m2 may be this.
	 */
	public void mul(Matrix4f m1, Matrix4f m2)
	{
		float t00 = m1.m00 * m2.m00 + m1.m01 * m2.m10 + m1.m02 * m2.m20 + m1.m03 * m2.m30;
		float t01 = m1.m00 * m2.m01 + m1.m01 * m2.m11 + m1.m02 * m2.m21 + m1.m03 * m2.m31;
		float t02 = m1.m00 * m2.m02 + m1.m01 * m2.m12 + m1.m02 * m2.m22 + m1.m03 * m2.m32;
		float t03 = m1.m00 * m2.m03 + m1.m01 * m2.m13 + m1.m02 * m2.m23 + m1.m03 * m2.m33;

		float t10 = m1.m10 * m2.m00 + m1.m11 * m2.m10 + m1.m12 * m2.m20 + m1.m13 * m2.m30;
		float t11 = m1.m10 * m2.m01 + m1.m11 * m2.m11 + m1.m12 * m2.m21 + m1.m13 * m2.m31;
		float t12 = m1.m10 * m2.m02 + m1.m11 * m2.m12 + m1.m12 * m2.m22 + m1.m13 * m2.m32;
		float t13 = m1.m10 * m2.m03 + m1.m11 * m2.m13 + m1.m12 * m2.m23 + m1.m13 * m2.m33;

		float t20 = m1.m20 * m2.m00 + m1.m21 * m2.m10 + m1.m22 * m2.m20 + m1.m23 * m2.m30;
		float t21 = m1.m20 * m2.m01 + m1.m21 * m2.m11 + m1.m22 * m2.m21 + m1.m23 * m2.m31;
		float t22 = m1.m20 * m2.m02 + m1.m21 * m2.m12 + m1.m22 * m2.m22 + m1.m23 * m2.m32;
		float t23 = m1.m20 * m2.m03 + m1.m21 * m2.m13 + m1.m22 * m2.m23 + m1.m23 * m2.m33;

		float t30 = m1.m30 * m2.m00 + m1.m31 * m2.m10 + m1.m32 * m2.m20 + m1.m33 * m2.m30;
		float t31 = m1.m30 * m2.m01 + m1.m31 * m2.m11 + m1.m32 * m2.m21 + m1.m33 * m2.m31;
		float t32 = m1.m30 * m2.m02 + m1.m31 * m2.m12 + m1.m32 * m2.m22 + m1.m33 * m2.m32;
		float t33 = m1.m30 * m2.m03 + m1.m31 * m2.m13 + m1.m32 * m2.m23 + m1.m33 * m2.m33;

		m00 = t00; m01 = t01; m02 = t02; m03 = t03;
		m10 = t10; m11 = t11; m12 = t12; m13 = t13;
		m20 = t20; m21 = t21; m22 = t22; m23 = t23;
		m30 = t30; m31 = t31; m32 = t32; m33 = t33;
	}

	/**
	 * Inverts in place by cofactors. A singular matrix gives infinite or NaN entries.
	 */
	public void invert()
	{
		// 2x2 determinants of the top two rows (s) and the bottom two rows (c)
		float s0 = m00 * m11 - m10 * m01;
		float s1 = m00 * m12 - m10 * m02;
		float s2 = m00 * m13 - m10 * m03;
		float s3 = m01 * m12 - m11 * m02;
		float s4 = m01 * m13 - m11 * m03;
		float s5 = m02 * m13 - m12 * m03;

		float c5 = m22 * m33 - m32 * m23;
		float c4 = m21 * m33 - m31 * m23;
		float c3 = m21 * m32 - m31 * m22;
		float c2 = m20 * m33 - m30 * m23;
		float c1 = m20 * m32 - m30 * m22;
		float c0 = m20 * m31 - m30 * m21;

		float invDet = 1f / (s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0);

		float t00 = ( m11 * c5 - m12 * c4 + m13 * c3) * invDet;
		float t01 = (-m01 * c5 + m02 * c4 - m03 * c3) * invDet;
		float t02 = ( m31 * s5 - m32 * s4 + m33 * s3) * invDet;
		float t03 = (-m21 * s5 + m22 * s4 - m23 * s3) * invDet;

		float t10 = (-m10 * c5 + m12 * c2 - m13 * c1) * invDet;
		float t11 = ( m00 * c5 - m02 * c2 + m03 * c1) * invDet;
		float t12 = (-m30 * s5 + m32 * s2 - m33 * s1) * invDet;
		float t13 = ( m20 * s5 - m22 * s2 + m23 * s1) * invDet;

		float t20 = ( m10 * c4 - m11 * c2 + m13 * c0) * invDet;
		float t21 = (-m00 * c4 + m01 * c2 - m03 * c0) * invDet;
		float t22 = ( m30 * s4 - m31 * s2 + m33 * s0) * invDet;
		float t23 = (-m20 * s4 + m21 * s2 - m23 * s0) * invDet;

		float t30 = (-m10 * c3 + m11 * c1 - m12 * c0) * invDet;
		float t31 = ( m00 * c3 - m01 * c1 + m02 * c0) * invDet;
		float t32 = (-m30 * s3 + m31 * s1 - m32 * s0) * invDet;
		float t33 = ( m20 * s3 - m21 * s1 + m22 * s0) * invDet;

		m00 = t00; m01 = t01; m02 = t02; m03 = t03;
		m10 = t10; m11 = t11; m12 = t12; m13 = t13;
		m20 = t20; m21 = t21; m22 = t22; m23 = t23;
		m30 = t30; m31 = t31; m32 = t32; m33 = t33;
	}

	/**
	 * Writes the translation.
	 */
	public void get(Vector3f v1)
	{
		v1.x = m03;
		v1.y = m13;
		v1.z = m23;
	}

	/**
	 * Transforms a point in place (rotation and translation).
	 */
	public void transform(Vector3f v1)
	{
		transform(v1, v1);
	}

	/**
	 * Transforms the point src into dst; src may be dst.
	 */
	public void transform(Vector3f src, Vector3f dst)
	{
		float x = m00 * src.x + m01 * src.y + m02 * src.z + m03;
		float y = m10 * src.x + m11 * src.y + m12 * src.z + m13;
		dst.z = m20 * src.x + m21 * src.y + m22 * src.z + m23;
		dst.x = x;
		dst.y = y;
	}

	/**
	 * Rotates a direction in place; the translation is ignored.
	 */
	public void transformNormal(Vector3f v1)
	{
		transformNormal(v1, v1);
	}

	/**
	 * Rotates the direction src into dst; src may be dst.
	 */
	public void transformNormal(Vector3f src, Vector3f dst)
	{
		float x = m00 * src.x + m01 * src.y + m02 * src.z;
		float y = m10 * src.x + m11 * src.y + m12 * src.z;
		dst.z = m20 * src.x + m21 * src.y + m22 * src.z;
		dst.x = x;
		dst.y = y;
	}

	/**
	 * This scratch is shared by lookat across all instances.
	 */
	private static Vector3f tempForward = new Vector3f();
	private static Vector3f tempRight = new Vector3f();
	private static Vector3f tempUp = new Vector3f();
}
