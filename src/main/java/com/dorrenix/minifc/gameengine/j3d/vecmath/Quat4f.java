/*
 * Quaternion arithmetic for rotations: building from components, axis-angle, a matrix or two
 * vectors, then multiplying, inverting, conjugating, normalizing and spherical interpolation.
 * makeQuatFromVecs finds the turn between two vectors, puts it into the shared static
 * tempAxisAngle, then converts it with set(AxisAngle4f). Most methods overwrite this object in
 * place. The interpolate methods can also flip their q1 argument.
 */
package com.dorrenix.minifc.gameengine.j3d.vecmath;

import com.dorrenix.minifc.ministl.MathUtil;

/**
 * 四元数（Quaternion）
 *
 */
public class Quat4f extends Tuple4f{

	/**
	 * 默认构造函数.
	 * 
	 */
	public Quat4f() {
		this.x = 0f;
		this.y = 0f;
		this.z = 0f;
		this.w = 1f;
	}
	
	/**
	 * 创建一个标准化了的四元数对象.
	 * 
	 * @param x
	 *            x
	 * @param y
	 *            y
	 * @param z
	 *            z
	 * @param w
	 *            w
	 */
	public Quat4f(float x, float y, float z, float w) {
		// The components are divided by their length; an all-zero input gives an infinite factor
		// and NaN components.
		float norm = (float) (1 / Math.sqrt(x * x + y * y + z * z + w * w));
		this.x = x * norm;
		this.y = y * norm;
		this.z = z * norm;
		this.w = w * norm;
	}
	
	/**
	 * 创建新的对象
	 * @param q1
	 */
	public Quat4f(Quat4f q1)
	{
		super(q1);
	}
	
	public static void makeQuatFromVecs(Quat4f q1, Vector3f vec1, Vector3f vec2)
	{
		makeQuatFromVecs(q1, vec1, vec2, null);
	}

	public static void makeQuatFromVecs(Quat4f q1, Vector3f vec1, Vector3f vec2, Vector3f defaultAxisV)
	{
		// A zero-length input makes the angle NaN, which fails this test, so the result is the
		// identity.
		float theta = vec1.angle(vec2);
		if (theta > 1e-10f)
		{
			// Near-opposite vectors have a cross product close to zero, so a fallback axis is
			// used: defaultAxisV, or y when that is null.
			if (theta >= 3.141592653489793)
			{
				// opposite vectors: the cross product is degenerate, use a fallback axis
				if (defaultAxisV != null)
				{
					tempVector.set(defaultAxisV);
				}
				else
				{
					tempVector.set(0, 1, 0);
				}
			}
			else
			{
				// Example: (1, 0, 0) to (0, 1, 0) gives theta pi/2 and axis (0, 0, 1), and so the
				// quaternion (0, 0, 0.7071, 0.7071).
				tempVector.cross(vec1, vec2);
			}
			// The cross product need not have unit length; set(AxisAngle4f) divides the axis by
			// its length.
			tempAxisAngle.set(tempVector, theta);
			q1.set(tempAxisAngle);
		}
		else
		{
			q1.setIdentity();
		}
	}
	
	@Override
	public void set(float x, float y, float z, float w) {
		super.set(x, y, z, w);
	}
	
	public void set(Quat4f q1)
	{
		set(q1.x, q1.y, q1.z, q1.w);
	}
	
	public void setIdentity()
	{
		this.x = 0f;
		this.y = 0f;
		this.z = 0f;
		this.w = 1f;
	}
	
	/**
	 * 把轴角数据转换为四元数
	 * @param a
	 */
	public void set(AxisAngle4f a)
	{
		float mag = (float)Math.sqrt(a.x * a.x +
				a.y * a.y +
				a.z * a.z);

		// A zero axis gives an all-zero quaternion, not the identity.
		if (mag < 1e-10f) {
		    w = 0;
		    x = 0;
		    y = 0;
		    z = 0;
		} else {
		    mag = 1 / mag;

		    float sinm = MathUtil.sin(a.angle * 0.5f);

		    w = MathUtil.cos(a.angle * 0.5f);
		    x = a.x * mag * sinm;
		    y = a.y * mag * sinm;
		    z = a.z * mag * sinm;
		}
	}

	/**
	 * 将矩阵转换为四元数.
	 * @param m1
	 */
	public void set(Matrix4f m1)
	{
		// ww is (1 + trace) / 4, i.e. w squared for a rotation matrix. Example: the identity gives
		// ww 1, w 1 and a zero vector part.
		float ww = 0.25f * (m1.m00 + 1 + m1.m11 + m1.m22);
		if (Math.abs(ww) >= 1e-10f) {
		    w = (float)Math.sqrt(ww);
		    ww = 0.25f / w;

		    x = (m1.m21 - m1.m12) * ww;
		    y = (m1.m02 - m1.m20) * ww;
		    z = (m1.m10 - m1.m01) * ww;

		} else {
		    // w near 0 means a half turn. For such a matrix, -(m11 + m22) / 2 equals the x axis
		    // component squared, and y and z follow from m10 and m20 divided by 2x.
		    w = 0;

		    ww = -0.5f * (m1.m11 + m1.m22);
		    if (Math.abs(ww) >= 1e-10f) {
			x = (float)Math.sqrt(ww);
			ww = 1 / (x + x);
			y = m1.m10 * ww;
			z = m1.m20 * ww;
		    } else {
			x = 0;

			// With x also 0, (1 - m22) / 2 equals y squared, and z comes from m21 / 2y; if that
			// too vanishes, the result is a half turn about z.
			ww = 0.5f * (1 - m1.m22);
			if (Math.abs(ww) >= 1e-10f) {
			    y = (float)Math.sqrt(ww);
			    z = m1.m21 / (2 * y);
			} else {
			    y = 0;
			    z = 1;
			}
		    }
		}
	}
	
	/**
	 * 获取四元数的反.
	 */
	public void inverse() {
		// The conjugate divided by the squared norm; for a unit quaternion this equals the
		// conjugate.
		float norm = 1 / (w * w + x * x + y * y + z * z);
		w *= norm;
		x *= -norm;
		y *= -norm;
		z *= -norm;
	}
	
	/**
	 * 获取四元数的反.
	 * @param q1
	 */
	public void inverse(Quat4f q1) {
		float norm = 1 / (q1.w * q1.w + q1.x * q1.x + q1.y * q1.y + q1.z * q1.z);
		w = q1.w * norm;
		x = -norm * q1.x;
		y = -norm * q1.y;
		z = -norm * q1.z;
	}
	
	/**
	 * 乘一个四元数
	 * @param q1
	 */
	public void mul(Quat4f q1) {
		// This is the Hamilton product this*q1. Three components wait in locals because every
		// formula reads the old w, x, y and z.
		float w2 = w * q1.w - x * q1.x - y * q1.y - z * q1.z;
		float x2 = w * q1.x + x * q1.w + y * q1.z - z * q1.y;
		float y2 = w * q1.y + y * q1.w - x * q1.z + z * q1.x;
		z = w * q1.z + z * q1.w + x * q1.y - y * q1.x;
		w = w2;
		x = x2;
		y = y2;
	}
	
	/**
	 * 乘两个四元数，得到的结果付给四元数
	 * @param q1
	 * @param q2
	 */
	public void mul(Quat4f q1, Quat4f q2)
	{
		// If the result aliases an operand, writing w first would corrupt the later formulas, so
		// three components wait in locals; otherwise they are written directly. The result is q1 *
		// q2.
		if (this == q1 || this == q2) 
		{
			float w2 = q1.w * q2.w - q1.x * q2.x - q1.y * q2.y - q1.z * q2.z;
			float x2 = q1.w * q2.x + q2.w * q1.x + q1.y * q2.z - q1.z * q2.y;
			float y2 = q1.w * q2.y + q2.w * q1.y - q1.x * q2.z + q1.z * q2.x;
			z = q1.w * q2.z + q2.w * q1.z + q1.x * q2.y - q1.y * q2.x;
			w = w2;
			x = x2;
			y = y2;
		} 
		else 
		{
			w = q1.w * q2.w - q1.x * q2.x - q1.y * q2.y - q1.z * q2.z;
			x = q1.w * q2.x + q2.w * q1.x + q1.y * q2.z - q1.z * q2.y;
			y = q1.w * q2.y + q2.w * q1.y - q1.x * q2.z + q1.z * q2.x;
			z = q1.w * q2.z + q2.w * q1.z + q1.x * q2.y - q1.y * q2.x;
		}
	}
	
	/**
	 *标准化
	 */
	public void normalize()
	{
		float norm = x * x + y * y + z * z + w * w;
		// A zero quaternion stays all zero instead of becoming the identity.
		if (norm > 0.0) 
		{
			norm = 1f / (float) Math.sqrt(norm);
			x *= norm;
			y *= norm;
			z *= norm;
			w *= norm;
		} 
		else 
		{
			x = 0.0f;
			y = 0.0f;
			z = 0.0f;
			w = 0.0f;
		}
	}
	
	/**
	 *标准化
	 *@param q1
	 */
	public void normalize(Quat4f q1)
	{
		float norm = q1.x * q1.x + q1.y * q1.y + q1.z * q1.z + q1.w * q1.w;
		if (norm > 0.0) 
		{
			norm = 1f / (float) Math.sqrt(norm);
			x = q1.x * norm;
			y = q1.y * norm;
			z = q1.z * norm;
			w = q1.w * norm;
		} 
		else 
		{
			x = 0.0f;
			y = 0.0f;
			z = 0.0f;
			w = 0.0f;
		}
	}
	
	/**
	 *取反
	 */
	public void conjugate()
	{
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
	}
	
	/**
	 * 取反
	 * @param q1
	 */
	public void conjugate(Quat4f q1)
	{
		this.x = -q1.x;
		this.y = -q1.y;
		this.z = -q1.z;
		this.w = q1.w;
	}
	
	public Quat4f getClone()
	{
		Quat4f clone = new Quat4f();
		clone.x = this.x;
		clone.y = this.y;
		clone.z = this.z;
		clone.w = this.w;
		return clone;
	}
	
	/**
	 * Spherical interpolation from this quaternion towards q1; q1 is
	 * negated in place when needed to take the shorter arc.
	 */
	public void interpolate(Quat4f q1, float f)
	{
		float startWeight = 0.0f;
		float endWeight = 0.0f;
		// Example: cosOmega 0 gives omega pi/2 and factor 1, so f 0.5 weights both ends by
		// sin(pi/4), about 0.7071.
		float cosOmega =  this.x * q1.x + this.y * q1.y + this.z * q1.z + this.w * q1.w;
		if (cosOmega < 0) {
		    q1.x = -q1.x;
		    q1.y = -q1.y;
		    q1.z = -q1.z;
		    q1.w = -q1.w;
		    cosOmega = -cosOmega;
		}
		
		// Nearly parallel inputs make sin(omega) close to 0, so a plain linear blend replaces the
		// division. f = 0 keeps the start and f = 1 gives q1.
		if ((1.0f - Math.abs(cosOmega)) > 1e-10f)
		{
			float omega = MathUtil.acos(cosOmega);
			float factor = MathUtil.sin(omega);
			
		    startWeight = MathUtil.sin((1.0f - f) * omega) / factor;
		    endWeight = MathUtil.sin(omega * f) / factor;
		}
		else
		{
		    startWeight = 1.0f - f;
		    endWeight = f;
		}
		
		// The sum is not renormalized; the linear fallback can leave it slightly shorter than unit
		// length.
		w = w * startWeight + q1.w * endWeight;
		x = x * startWeight + q1.x * endWeight;
		y = y * startWeight + q1.y * endWeight;
		z = z * startWeight + q1.z * endWeight;
	}
	
	/**
	 * Spherical interpolation between q1 and q2; q1 is
	 * negated in place when needed to take the shorter arc.
	 */
	public void interpolate(Quat4f q1, Quat4f q2, float f)
	{
		float startWeight = 0.0f;
		float endWeight = 0.0f;
		// f 0 yields q1 and f 1 yields q2; the weights match the single-argument form.
		float cosOmega =  q2.x * q1.x + q2.y * q1.y + q2.z * q1.z + q2.w * q1.w;
		if (cosOmega < 0) {
			q1.x = -q1.x;
			q1.y = -q1.y;
			q1.z = -q1.z;
			q1.w = -q1.w;
			cosOmega = -cosOmega;
		}
		
		if ((1.0f - Math.abs(cosOmega)) > 1e-10f)
		{
			float omega = MathUtil.acos(cosOmega);
			float factor = MathUtil.sin(omega);
			
			startWeight = MathUtil.sin((1.0f - f) * omega) / factor;
		    endWeight = MathUtil.sin(omega * f) / factor;
		}
		else
		{
		    startWeight = 1.0f - f;
		    endWeight = f;
		}
		
		w = q1.w * startWeight + q2.w * endWeight;
		x = q1.x * startWeight + q2.x * endWeight;
		y = q1.y * startWeight + q2.y * endWeight;
		z = q1.z * startWeight + q2.z * endWeight;
	}

	
	/**
	 * Scratch for makeQuatFromVecs, shared by all callers.
	 */
	private static Vector3f tempVector = new Vector3f();
	private static AxisAngle4f tempAxisAngle = new AxisAngle4f();
}
