/*
 * Float 3-vector used by the rotation and vehicle code: dot and cross products, angle, length,
 * normalization and linear or fixed-step movement toward a target. interpolate,
 * interpolateByDistance and getNormalByPoints share the static tempVector, and results are written
 * into this or an out argument.
 */
package com.dorrenix.minifc.gameengine.j3d.vecmath;

import com.dorrenix.minifc.ministl.MathUtil;

/**
 * 3D Vector
 *
 */
public class Vector3f extends Tuple3f {
	
    /**
     * 创建一个0向量
     */
    public Vector3f() {
        x = 0f;
        y = 0f;
        z = 0f;
    }

    public Vector3f(float x, float y, float z) {
    	super(x, y, z);
    }

    public Vector3f(Tuple3f t1) {
    	super(t1);
    }

    public Vector3f(Vector3f v1) {
    	super(v1);
    }
    
    public float angle(Vector3f v1) {
    	// Rounding can push the cosine slightly past ±1, where acos is undefined, so it is clamped
    	// first; zero-length vectors divide by 0.
    	float dotSquared = dot(v1);
    	dotSquared /= (length() * v1.length());
    	if (dotSquared < -1f) dotSquared = -1f;
    	if (dotSquared > 1f) dotSquared = 1f;
    	return MathUtil.acos(dotSquared);
    }

    public void cross(Vector3f v1, Vector3f v2) {
        // Locals let v1 or v2 be this object.
        float tempX = v1.y * v2.z - v2.y * v1.z;
        float tempY = v1.z * v2.x - v2.z * v1.x;
        float tempZ = v1.x * v2.y - v2.x * v1.y;

        x = tempX;
        y = tempY;
        z = tempZ;
    }

    public float dot(Vector3f v1) {
        return x * v1.x + y * v1.y + z * v1.z;
    }
    
	public Vector3f getClone()
	{
		return new Vector3f(x, y, z);
	}
    
	public void interpolate(Vector3f v1, float alpha)
	{
		// Linear blend: alpha 0 keeps this, 1 gives v1; the result is not renormalized.
		tempVector.sub(v1, this);
		tempVector.scale(alpha);
		add(tempVector);
	}
    
    public void interpolateByDistance(Vector3f v1, float distance) {
    	tempVector.sub(v1, this);
    	float theLength = tempVector.length();
    	
    	// Moves exactly distance toward v1 and can pass it when distance exceeds the gap;
    	// coincident points simply take v1.
    	if (theLength > 1e-10f)
    	{
    		tempVector.normalize();
    		tempVector.scale(distance);
    		add(tempVector);
    	}
    	else
    	{
    		this.set(v1);
    	}
	}

    public float length() {
        return (float)Math.sqrt((x * x) + (y * y) + (z * z));
    }

    public void normalize() {
        float norm = x * x + y * y + z * z;
        // Zero vectors and those already of unit squared length are left untouched.
        if ((norm != 0.0f) && !(Math.abs(norm - 1.0f) < 1e-10f)) {
            norm = 1f / (float)Math.sqrt(norm);
            x *= norm;
            y *= norm;
            z *= norm;
        }
    }

    public void normalize(Vector3f v1) {
        set(v1);
        // set runs first, so v1 is still copied when normalization is skipped.
        float norm = v1.x * v1.x + v1.y * v1.y + v1.z * v1.z;
        if ((norm != 0.0f) && !(Math.abs(norm - 1.0f) < 1e-10f)) {
            norm = 1f / (float)Math.sqrt(norm);
            x = v1.x * norm;
            y = v1.y * norm;
            z = v1.z * norm;
        }
    }

    public float squareLength() {
        return x * x + y * y + z * z;
    }

	/**
	 * 测试三角平面的法向量
	 * @param outNormalV
	 * @param point1
	 * @param point2
	 * @param point3
	 */
    public static void getNormalByPoints(Vector3f outNormalV, Vector3f point1, Vector3f point2, Vector3f point3) {
    	// Normal is (p2 - p1) cross (p3 - p2). Example: (0,0,0), (1,0,0), (0,1,0) give (1,0,0)
    	// cross (-1,1,0) = (0,0,1); reversing the point order flips it.
    	tempVector.sub(point2, point1);
    	outNormalV.sub(point3, point2);
    	outNormalV.cross(tempVector, outNormalV);
    	outNormalV.normalize();
  	}
    
	/**
	 * Cosine of the angle between two vectors; both are normalized in place.
	 */
	public static float angleCos(Vector3f vecV1, Vector3f vecV2)
	{
		vecV1.normalize();
		vecV2.normalize();
		return vecV1.x * vecV2.x + vecV1.y * vecV2.y + vecV1.z * vecV2.z;
	}
	
	public static float dot(Vector3f vecV1, Vector3f vecV2)
	{
		return vecV1.x * vecV2.x + vecV1.y * vecV2.y + vecV1.z * vecV2.z;
	}
	
	private static Vector3f tempVector = new Vector3f();
}
