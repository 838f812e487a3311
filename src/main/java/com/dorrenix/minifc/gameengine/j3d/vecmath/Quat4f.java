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
		// An all-zero input divides by zero and leaves every component NaN.
		float norm = (float) (1 / Math.sqrt(x * x + y * y + z * z + w * w));
		this.x = x * norm;
		this.y = y * norm;
		this.z = z * norm;
		this.w = w * norm;
	}
	
	/**
	 * 创建新的对象
	 * @param quat4f
	 */
	public Quat4f(Quat4f quat4f)
	{
		super(quat4f);
	}
	
	public static void makeQuatFromVecs(Quat4f quat4f, Vector3f vec1, Vector3f vec2)
	{
		makeQuatFromVecs(quat4f, vec1, vec2, null);
	}

	/**
	 * Builds the rotation that turns vec1 onto vec2. Below 1e-10 radians it is the identity; near
	 * pi the cross product vanishes, so defaultAxisV or +Y is used instead.
	 */
	public static void makeQuatFromVecs(Quat4f quat4f, Vector3f vec1, Vector3f vec2, Vector3f defaultAxisV)
	{
		float theta = (float)vec1.angle(vec2);
		if (theta > 1e-10f)
		{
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
				// The cross product is not normalized here because set(AxisAngle4f) divides by the
				// axis length.
				tempVector.cross(vec1, vec2);
			}
			// tempVector and tempAxisAngle are static scratch, so calls must not overlap across
			// threads.
			tempAxisAngle.set(tempVector, theta);
			quat4f.set(tempAxisAngle);
		}
		else
		{
			quat4f.setIdentity();
		}
	}
	
	@Override
	public void set(float x, float y, float z, float w) {
		super.set(x, y, z, w);
	}
	
	public void set(Quat4f quat4f)
	{
		set(quat4f.x, quat4f.y, quat4f.z, quat4f.w);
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

		if (mag < 1e-10f) {
		    w = 0;
		    x = 0;
		    y = 0;
		    z = 0;
		} else {
		    mag = 1 / mag;

		    float sinm = MathUtil.sin(a.angle * 0.5f);

		    w = (float)MathUtil.cos(a.angle * 0.5f);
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
		// ww is (1 + trace)/4, which equals w squared; the identity gives ww 1, w 1 and x = y = z
		// = 0.
		float ww = 0.25f * (m1.m00 + 1 + m1.m11 + m1.m22);
		if (Math.abs(ww) >= 1e-10f) {
		    w = (float)Math.sqrt(ww);
		    ww = 0.25f / w;

		    x = (m1.m21 - m1.m12) * ww;
		    y = (m1.m02 - m1.m20) * ww;
		    z = (m1.m10 - m1.m01) * ww;

		} else {
		    w = 0;

		    ww = -0.5f * (m1.m11 + m1.m22);
		    if (Math.abs(ww) >= 1e-10f) {
			x = (float)Math.sqrt(ww);
			ww = 1 / (x + x);
			y = m1.m10 * ww;
			z = m1.m20 * ww;
		    } else {
			x = 0;

			ww = 0.5f * (1 - m1.m22);
			if (Math.abs(ww) >= 1e-10f) {
			    y = (float)Math.sqrt(ww);
			    z = (float)(m1.m21 / (2 * y));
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
		// This is the conjugate divided by the squared norm, so for unit quaternions it equals
		// conjugate().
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
	 * @param quat4f
	 */
	public void mul(Quat4f quat4f) {
		// This is the Hamilton product this*quat4f. Three components wait in locals because every
		// formula reads the old w, x, y and z.
		float w2 = w * quat4f.w - x * quat4f.x - y * quat4f.y - z * quat4f.z;
		float x2 = w * quat4f.x + x * quat4f.w + y * quat4f.z - z * quat4f.y;
		float y2 = w * quat4f.y + y * quat4f.w - x * quat4f.z + z * quat4f.x;
		z = w * quat4f.z + z * quat4f.w + x * quat4f.y - y * quat4f.x;
		w = w2;
		x = x2;
		y = y2;
	}
	
	/**
	 * 乘两个四元数，得到的结果付给四元数
	 * @param quat4f1
	 * @param quat4f2
	 */
	public void mul(Quat4f quat4f1, Quat4f quat4f2)
	{
		// When this is one of the operands, results are held in locals until all four are
		// computed.
		if (this == quat4f1 || this == quat4f2) 
		{
			float w2 = quat4f1.w * quat4f2.w - quat4f1.x * quat4f2.x - quat4f1.y * quat4f2.y - quat4f1.z * quat4f2.z;
			float x2 = quat4f1.w * quat4f2.x + quat4f2.w * quat4f1.x + quat4f1.y * quat4f2.z - quat4f1.z * quat4f2.y;
			float y2 = quat4f1.w * quat4f2.y + quat4f2.w * quat4f1.y - quat4f1.x * quat4f2.z + quat4f1.z * quat4f2.x;
			z = quat4f1.w * quat4f2.z + quat4f2.w * quat4f1.z + quat4f1.x * quat4f2.y - quat4f1.y * quat4f2.x;
			w = w2;
			x = x2;
			y = y2;
		} 
		else 
		{
			w = quat4f1.w * quat4f2.w - quat4f1.x * quat4f2.x - quat4f1.y * quat4f2.y - quat4f1.z * quat4f2.z;
			x = quat4f1.w * quat4f2.x + quat4f2.w * quat4f1.x + quat4f1.y * quat4f2.z - quat4f1.z * quat4f2.y;
			y = quat4f1.w * quat4f2.y + quat4f2.w * quat4f1.y - quat4f1.x * quat4f2.z + quat4f1.z * quat4f2.x;
			z = quat4f1.w * quat4f2.z + quat4f2.w * quat4f1.z + quat4f1.x * quat4f2.y - quat4f1.y * quat4f2.x;
		}
	}
	
	/**
	 *标准化
	 */
	public void normalize()
	{
		float norm = x * x + y * y + z * z + w * w;
		// A zero quaternion stays all-zero rather than becoming the identity.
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
	 *@param quat4f1
	 */
	public void normalize(Quat4f quat4f1)
	{
		float norm = quat4f1.x * quat4f1.x + quat4f1.y * quat4f1.y + quat4f1.z * quat4f1.z + quat4f1.w * quat4f1.w;
		if (norm > 0.0) 
		{
			norm = 1f / (float) Math.sqrt(norm);
			x = quat4f1.x * norm;
			y = quat4f1.y * norm;
			z = quat4f1.z * norm;
			w = quat4f1.w * norm;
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
		// Only x, y and z change; for a unit quaternion this equals inverse().
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
	}
	
	/**
	 * 取反
	 * @param quat4f
	 */
	public void conjugate(Quat4f quat4f)
	{
		this.x = -quat4f.x;
		this.y = -quat4f.y;
		this.z = -quat4f.z;
		this.w = quat4f.w;
	}
	
	public Quat4f getClone()
	{
		Quat4f quat4f = new Quat4f();
		quat4f.x = this.x;
		quat4f.y = this.y;
		quat4f.z = this.z;
		quat4f.w = this.w;
		return quat4f;
	}
	
	/**
	 * Spherical interpolation from this quaternion towards quat4f; quat4f is
	 * negated in place when needed to take the shorter arc.
	 */
	public void interpolate(Quat4f quat4f, float f)
	{
		float omegak = 0.0f;
		float omegal = 0.0f;
		float cosOmega =  this.x * quat4f.x + this.y * quat4f.y + this.z * quat4f.z + this.w * quat4f.w;
		// q and -q represent the same rotation, so flipping the sign picks the shorter arc.
		if (cosOmega < 0) {
		    quat4f.x = -quat4f.x;
		    quat4f.y = -quat4f.y;
		    quat4f.z = -quat4f.z;
		    quat4f.w = -quat4f.w;
		    cosOmega = -cosOmega;
		}
		
		// Nearly parallel inputs make sin(omega) close to 0, so a plain linear blend replaces the
		// division. f = 0 keeps the start and f = 1 gives quat4f.
		if ((1.0f - Math.abs(cosOmega)) > 1e-10f)
		{
			float omega = MathUtil.acos(cosOmega);
			float factor = (float)MathUtil.sin(omega);
			
		    omegak = MathUtil.sin((1.0f - f) * omega) / factor;
		    omegal = MathUtil.sin(omega * (float)f) / factor;
		}
		else
		{
		    omegak = 1.0f - (float)f;
		    omegal = (float)f;
		}
		
		w = w * omegak + quat4f.w * omegal;
		x = x * omegak + quat4f.x * omegal;
		y = y * omegak + quat4f.y * omegal;
		z = z * omegak + quat4f.z * omegal;
	}
	
	/**
	 * Spherical interpolation between quat4f1 and quat4f2; quat4f1 is
	 * negated in place when needed to take the shorter arc.
	 */
	public void interpolate(Quat4f quat4f1, Quat4f quat4f2, float f)
	{
		float omegak = 0.0f;
		float omegal = 0.0f;
		float cosOmega =  quat4f2.x * quat4f1.x + quat4f2.y * quat4f1.y + quat4f2.z * quat4f1.z + quat4f2.w * quat4f1.w;
		if (cosOmega < 0) {
			quat4f1.x = -quat4f1.x;
			quat4f1.y = -quat4f1.y;
			quat4f1.z = -quat4f1.z;
			quat4f1.w = -quat4f1.w;
			cosOmega = -cosOmega;
		}
		
		if ((1.0f - Math.abs(cosOmega)) > 1e-10f)
		{
			float omega = MathUtil.acos(cosOmega);
			float factor = (float)MathUtil.sin(omega);
			
			omegak = MathUtil.sin((1.0f - f) * omega) / factor;
		    omegal = MathUtil.sin(omega * f) / factor;
		}
		else
		{
		    omegak = 1.0f - (float)f;
		    omegal = (float)f;
		}
		
		w = quat4f1.w * omegak + quat4f2.w * omegal;
		x = quat4f1.x * omegak + quat4f2.x * omegal;
		y = quat4f1.y * omegak + quat4f2.y * omegal;
		z = quat4f1.z * omegak + quat4f2.z * omegal;
	}

	
	/**
	 * This scratch is shared by makeQuatFromVecs across all instances.
	 */
	private static Vector3f tempVector = new Vector3f();
	private static AxisAngle4f tempAxisAngle = new AxisAngle4f();
}
