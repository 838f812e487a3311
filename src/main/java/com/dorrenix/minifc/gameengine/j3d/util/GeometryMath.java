package com.dorrenix.minifc.gameengine.j3d.util;

import com.dorrenix.minifc.gameengine.j3d.vecmath.AxisAngle4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Quat4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.ministl.MathUtil;

/**
 * Every method shares the static scratch vectors, so these methods must not run on more than one
 * thread at once.
 */
public class GeometryMath {
	
	public static final int X_AXIS = 0x0000;
	public static final int Y_AXIS = 0x0001;
	public static final int Z_AXIS = 0x0002;
	/**
	 * Equals -1. It selects the ray-plane branch of GetProjectionOnTriangle.
	 */
	public static final int FREE_AXIS = 0xffffffff; // used for triangle axis
	
	/**
	 * These are codes for levelAttitude. They reuse the axis values, so ROLL equals Z_AXIS.
	 */
	public static final int ROLL = 0x0002;
	public static final int PITCH = 0x0001;
	public static final int YAW = 0x0000;
	
	private static Vector3f normalScratch = new Vector3f();
	private static Vector3f upScratch = new Vector3f();
	private static Vector3f forwardScratch = new Vector3f();
	private static Matrix4f rotationScratch = new Matrix4f();
	
	/**
	 * This is a non-static inner class, so each instance needs an enclosing GeometryMath instance.
	 */
	public class EulerAngle {
		public float pitch;
		public float roll;
		public float yaw;
	}
	
	/**
	 * Squared distance from poP to the infinite line through pL0 and pL1, computed as |P|² minus
	 * (P·L)²/|L|². Example: the line (0,0,0)-(1,0,0) and the point (2,3,0) give 13 - 4 = 9, so the
	 * distance is 3. Equal line points give 0/0, which is NaN.
	 */
	public static float dis2PointToLine(Vector3f poP, Vector3f pL0, Vector3f pL1) {
		float vecLx = pL0.x - pL1.x;
		float vecLy = pL0.y - pL1.y;
		float vecLz = pL0.z - pL1.z;
		float vecPx = poP.x - pL1.x;
		float vecPy = poP.y - pL1.y;
		float vecPz = poP.z - pL1.z;
		
		float innerPro = vecLx*vecPx + vecLy*vecPy + vecLz*vecPz;
		float projection = innerPro*innerPro/(vecLx*vecLx + vecLy*vecLy + vecLz*vecLz);
		float dis2 = vecPx*vecPx+vecPy*vecPy+vecPz*vecPz - projection;
		
		return dis2;
	}		
	
	/**
	 * The factor is computed before result is overwritten, so result may be the same object as
	 * vector or ontoVector. The factor is signed, so an obtuse angle yields a vector pointing
	 * opposite to ontoVector.
	 */
	public static void getProjectedVectorOnVector(Vector3f vector, Vector3f ontoVector, Vector3f result) {
		// find the resize factor
		float resizeFactor = vector.dot(ontoVector) / ontoVector.length();
		
		// resize ontoVector to length of resizeFactor without changing direction
		result.set(ontoVector);
		// A zero-length ontoVector gives NaN components.
		result.normalize();
		result.scale(resizeFactor);
	}
	
	/**
	 * Expects a unit quaternion; otherwise the asin argument can leave [-1, 1]. A one-argument
	 * atan cannot tell which signs formed the ratio, so pitch and yaw stay within a half turn. A
	 * zero denominator divides by zero.
	 */
	public static void getEulersFromQuaternion(EulerAngle ea, Quat4f q) {
		float qw, qx, qy, qz;
		
		// get our convenient variables
		qw = q.w;
		qx = q.x;
		qy = q.y;
		qz = q.z;
	
		// calculate euler angles
		ea.pitch = MathUtil.atan((2.0f * (qz*qx + qw*qy)/(qw*qw + qx*qx - qy*qy - qz*qz)));
	    ea.yaw = MathUtil.atan((2.0f * (qw*qx + qy*qz)/(qw*qw - qx*qx + qy*qy - qz*qz)));
	    ea.roll = MathUtil.asin(-2.0f * (qx*qy - qw*qz));
	}
	
	/**
	 * Half angles are used because a quaternion holds the cosine and sine of half the rotation
	 * angle.
	 */
	public static void GetQuatFromEuler(Quat4f result, EulerAngle ea) {
		float cosYaw = MathUtil.cos(0.5f * ea.yaw);
		float sinYaw = MathUtil.sin(0.5f * ea.yaw);
		
		float cosPitch = MathUtil.cos(0.5f * ea.pitch);
		float sinPitch = MathUtil.sin(0.5f * ea.pitch);
		
		float cosRoll = MathUtil.cos(0.5f * ea.roll);
		float sinRoll = MathUtil.sin(0.5f * ea.roll);
		
		result.set(-sinPitch*cosYaw*cosRoll - cosPitch*sinYaw*sinRoll,
										-cosPitch*sinYaw*cosRoll - sinPitch*cosYaw*sinRoll,
										cosYaw*cosPitch*-sinRoll + sinPitch*sinYaw*cosRoll,
										cosPitch*cosYaw*cosRoll - sinPitch*sinYaw*sinRoll);
	}
	
	public static void halfwayVector(Vector3f result, Vector3f vec1, Vector3f vec2) {
		result.add(vec1, vec2);
		// Opposite inputs sum to zero, and the scale then turns the components into NaN.
		result.scale(1.0f / result.length());
	}
	
	public static float getProjectionOnVector(Vector3f vector, Vector3f onto) {
		// The result is signed and goes negative when the angle exceeds 90 degrees.
		return vector.dot(onto) / onto.length();
	}
	
	public static boolean isSyntropic(Vector3f vector1, Vector3f vector2) {
		// The test is strict, so perpendicular vectors return false.
		return vector1.angle(vector2) < Math.PI / 2.0f;
	}
	
	/**
	 * Removes the normal component in place. Dividing by the squared length lets normal have any
	 * non-zero length. Example: vector (1,2,3) with normal (0,0,2) gives 6/4 = 1.5; subtracting
	 * (0,0,3) leaves (1,2,0).
	 */
	public static void getProjectionOnPlane(Vector3f vector, Vector3f normal) {
		float planeDot = vector.dot(normal);
		float projAmount = planeDot / (normal.x * normal.x + normal.y * normal.y + normal.z * normal.z);
		
		// projAmount must be computed before this line, because the three-point overload passes
		// normalScratch itself as normal.
		normalScratch.set(normal);
		normalScratch.scale(-projAmount);
		
		vector.add(normalScratch);
	}
	
	public static void getProjectionOnPlane(Vector3f vector, Vector3f p1, Vector3f p2, Vector3f p3) {
		// Winding order does not matter, since the normal's sign cancels in the projection.
		Vector3f.getNormalByPoints(normalScratch, p1, p2, p3);
		getProjectionOnPlane(vector, normalScratch);
	}
	
	/**
	 * A half turn about the normal keeps the normal component and flips the in-plane part. The
	 * negation then flips everything, so only the normal component ends up negated, which is a
	 * mirror in the plane. Each call allocates three objects.
	 */
	public static void getReflectionOnPlane(Vector3f vector, Vector3f normal) {
		Matrix4f matrix = new Matrix4f();
		Quat4f quat = new Quat4f();
		AxisAngle4f rotation = new AxisAngle4f();
		
		rotation.set(normal, (float)Math.PI);
		quat.set(rotation);
		matrix.set(quat);
		
		matrix.transform(vector);
		
		vector.negate();
	}
	
	public static void getReflectionOnPlane(Vector3f vector, Vector3f p1, Vector3f p2, Vector3f p3) {
		Vector3f.getNormalByPoints(normalScratch, p1, p2, p3);
		getReflectionOnPlane(vector, normalScratch);
	}
	
	public static void levelAttitude(Quat4f input, Quat4f output, int axis) {
		switch (axis) {
		case ROLL:
			rotationScratch.set(input);
			
			upScratch.set(0, 0, 1);
			rotationScratch.transform(upScratch, upScratch);
			// upScratch holds input's rotated +Z. Zeroing Y flattens it onto the XZ plane, and
			// output is built from +Z toward it. A straight-up direction flattens to zero.
			upScratch.y = 0;
			
			forwardScratch.set(0, 0, 1);
			Quat4f.makeQuatFromVecs(output, forwardScratch, upScratch);
			
			break;
		case PITCH:
			break;
		case YAW:
			break;
		}
	}
	
	private static Vector3f triEdgeA = new Vector3f(), triEdgeB = new Vector3f(), triRayDir = new Vector3f(), triToOrigin = new Vector3f();
	private static Vector3f triProjectedDelta = new Vector3f();
	private static Vector3f triEdge0 = new Vector3f(), triEdge1 = new Vector3f(), triEdge2 = new Vector3f()
										, triRelative0 = new Vector3f(), triRelative1 = new Vector3f(), triRelative2 = new Vector3f()
										, triCross0 = new Vector3f(), triCross1 = new Vector3f(), triCross2 = new Vector3f();
	/**
	 * With FREE_AXIS, intersects the line through P0 and preProjectPoint with the triangle's
	 * plane, then tests barycentric coordinates. With any other axis, runs an edge-sign test
	 * across that axis, then moves preProjectPoint along it onto the plane; P0 and triNormal are
	 * unused on that path. On a false return, result may already be written.
	 */
	public static boolean GetProjectionOnTriangle(Vector3f P0, Vector3f preProjectPoint, Vector3f result, Vector3f v1, Vector3f v2, Vector3f v3, Vector3f triNormal, int axis) {
		
		if (axis == FREE_AXIS) {
			
			float u, v, det, t, dotA, dotB, dotC, D;

			// compute edges and ray direction
			triEdgeA.sub(v2, v1);
			triEdgeB.sub(v3, v1);
			triRayDir.sub(preProjectPoint, P0);
			
			// use parametric line function and plane function to get D
			{
				triToOrigin.sub(P0, v1);
				dotA = triNormal.x * triToOrigin.x + triNormal.y * triToOrigin.y + triNormal.z * triToOrigin.z;
				// triNormal need not be unit length, because its scale cancels in t.
				dotB = triNormal.x * triRayDir.x + triNormal.y * triRayDir.y + triNormal.z * triRayDir.z;
				// t is not clamped, so hits behind P0 or beyond preProjectPoint are accepted.
				D = -dotA;
				
				// travelling parallel to the plane: succeed only when coplanar
				if (Math.abs(dotB) < 0.0000000001f) {
					// The coplanar case returns preProjectPoint without the inside-triangle test.
					if (Math.abs(D) < 0.0000000001f) {
						result.set(preProjectPoint);
						return true;
					}
					else
						return false;
				}
				else {
					
					// plug into the linear parametric function, solve for "t"
					t = D / dotB;

					// find the intersection point
					result.x = P0.x + t * triRayDir.x;
					result.y = P0.y + t * triRayDir.y;
					result.z = P0.z + t * triRayDir.z;
				}
			}
			
			// get other basis vector dot products
			dotA = triEdgeA.x * triEdgeA.x + triEdgeA.y * triEdgeA.y + triEdgeA.z * triEdgeA.z;
			dotB = triEdgeA.x * triEdgeB.x + triEdgeA.y * triEdgeB.y + triEdgeA.z * triEdgeB.z;
			dotC = triEdgeB.x * triEdgeB.x + triEdgeB.y * triEdgeB.y + triEdgeB.z * triEdgeB.z;
			triProjectedDelta.sub(result, v1);
			D = triProjectedDelta.x * triEdgeA.x + triProjectedDelta.y * triEdgeA.y + triProjectedDelta.z * triEdgeA.z;
			t = triProjectedDelta.x * triEdgeB.x + triProjectedDelta.y * triEdgeB.y + triProjectedDelta.z * triEdgeB.z;
			
			// Solves result - v1 = u*edgeA + v*edgeB. Example: v1 (0,0,0), v2 (1,0,0), v3 (0,1,0)
			// and hit (0.25,0.5,0) give det -1, u 0.25, v 0.5, which is inside. A degenerate
			// triangle makes det zero.
			det = dotB * dotB - dotA * dotC;
			u = (dotB * t - dotC * D) / det;
			v = (dotB * D - dotA * t) / det;

			// Check if the intersection point is outside the triangle
			if ((u < 0) || (v < 0) || (u + v > 1))
				return false;
		}
		else {
			// get edges and internal point deltas
			triEdge0.sub(v2, v1);
			triEdge1.sub(v3, v2);
			triEdge2.sub(v1, v3);
			triRelative0.sub(preProjectPoint, v1);
			triRelative1.sub(preProjectPoint, v2);
			triRelative2.sub(preProjectPoint, v3);
			
			if (axis == Y_AXIS) {
				// determine the cross product of each delta with each edge
				triCross0.y = triEdge0.z * triRelative0.x - triRelative0.z * triEdge0.x;
				triCross1.y = triEdge1.z * triRelative1.x - triRelative1.z * triEdge1.x;
				triCross2.y = triEdge2.z * triRelative2.x - triRelative2.z * triEdge2.x;
				
				// compare each cross value to see if they share the same sign. 
				//		-> if they do, the internal point is internal to the triangle
				// we don't care what sign they're in. we just care if they're different signs.
				if (	(triCross0.y * triCross1.y < -0.0000000001f) || (triCross0.y * triCross2.y < -0.0000000001f) )
					return false;
			}
			else if (axis == X_AXIS) {
				// determine the cross product of each delta with each edge
				triCross0.x = triEdge0.y * triRelative0.z - triRelative0.y * triEdge0.z;
				triCross1.x = triEdge1.y * triRelative1.z - triRelative1.y * triEdge1.z;
				triCross2.x = triEdge2.y * triRelative2.z - triRelative2.y * triEdge2.z;
				
				// compare each cross value to see if they share the same sign. 
				//		-> if they do, the internal point is internal to the triangle
				// we don't care what sign they're in. we just care if they're different signs.
				if (	(triCross0.x * triCross1.x < -0.0000000001f) || (triCross0.x * triCross2.x < -0.0000000001f) )
					return false;
			}
			else { // Z_AXIS
				// determine the cross product of each delta with each edge
				triCross0.z = triEdge0.x * triRelative0.y - triRelative0.x * triEdge0.y;
				triCross1.z = triEdge1.x * triRelative1.y - triRelative1.x * triEdge1.y;
				triCross2.z = triEdge2.x * triRelative2.y - triRelative2.x * triEdge2.y;
				
				// compare each cross value to see if they share the same sign. 
				//		-> if they do, the internal point is internal to the triangle
				// we don't care what sign they're in. we just care if they're different signs.
				if (	(triCross0.z * triCross1.z < -0.0000000001f) || (triCross0.z * triCross2.z < -0.0000000001f) )
					return false;
			}

			// inline instead of using vector outer products

			float v1x = v1.x, v1y = v1.y, v1z = v1.z;
			float v2x = v2.x, v2y = v2.y, v2z = v2.z;
			float v3x = v3.x, v3y = v3.y, v3z = v3.z;

			// 2 edge function
			v2x -= v1x;
			v2y -= v1y;
			v2z -= v1z;

			v3x -= v1x;
			v3y -= v1y;
			v3z -= v1z;

			// cross product
			float planeNormalX = v2y*v3z - v2z*v3y;
			float planeNormalY = v2z*v3x - v2x*v3z;
			float planeNormalZ = v2x*v3y - v2y*v3x;
			float d = v1x*(v2z*v3y - v2y*v3z) + v1y*(v2x*v3z - v2z*v3x) + v1z*(v2y*v3x - v2x*v3y);

			if (axis == Y_AXIS) {
				// A plane parallel to the axis has no single crossing point along it.
				if (Math.abs(planeNormalY) < 0.0000000001f)
					return false;

				// solve for Y and set X and Z equal to preProjectPoint
				result.x = preProjectPoint.x;
				// Solves n·p + d = 0 for y, keeping x and z fixed.
				result.y = (-d - preProjectPoint.x*planeNormalX - preProjectPoint.z*planeNormalZ) / planeNormalY;
				result.z = preProjectPoint.z;
			}
			else if (axis == X_AXIS) {
				if (Math.abs(planeNormalX) < 0.0000000001f)
					return false;

				// solve for X and set Y and Z equal to preProjectPoint
				result.x = (-d - preProjectPoint.y*planeNormalY - preProjectPoint.z*planeNormalZ) / planeNormalX;
				result.y = preProjectPoint.y;
				result.z = preProjectPoint.z;
			}
			else {
				if (Math.abs(planeNormalZ) < 0.0000000001f)
					return false;

				// solve for Z and set X and Y equal to preProjectPoint
				result.x = preProjectPoint.x;
				result.y = preProjectPoint.y;
				result.z = (-d - preProjectPoint.x*planeNormalX - preProjectPoint.y*planeNormalY) / planeNormalZ;
			}
			
		}
		return true;
	}
}
