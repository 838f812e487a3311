package com.dorrenix.minifc.gameengine.j3d.vecmath;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VecmathTest {
	private static final float EPS = 1e-4f;

	private static void assertVec(float x, float y, float z, Tuple3f v) {
		assertEquals(x, v.x, EPS);
		assertEquals(y, v.y, EPS);
		assertEquals(z, v.z, EPS);
	}

	private static void assertIdentity(Matrix4f m) {
		float[] e = { m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
				m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33 };
		for (int i = 0; i < 16; i++) {
			assertEquals("entry " + i, (i % 5 == 0) ? 1f : 0f, e[i], EPS);
		}
	}

	private static void assertMatrixEquals(Matrix4f a, Matrix4f b) {
		Matrix4f inv = new Matrix4f();
		inv.set(b);
		inv.invert();
		inv.mul(a, inv);
		assertIdentity(inv);
	}

	/** Camera.getMatrix (true) and getGroupMatrix (false), then the GL projection for either screen side. */
	@Test
	public void cameraLookatAndProjection() {
		Vector3f eye = new Vector3f(0, 0, -10), target = new Vector3f(), up = new Vector3f(0, 1, 0);
		Matrix4f view = new Matrix4f(), placement = new Matrix4f();
		view.lookat(eye, target, up, true);
		// world +x is on the right, +y up, and the point in front has z > 0
		Vector3f p = new Vector3f(2, 1, 0);
		view.transform(p);
		assertVec(2, 1, 10, p);

		// any pose: the target lies on +z at its distance, and placement * view = identity
		eye.set(3, 4, -8);
		target.set(1, 2, 5);
		view.lookat(eye, target, up, true);
		placement.lookat(eye, target, up, false);
		view.transform(target, p);
		assertVec(0, 0, (float) Math.sqrt(4 + 4 + 169), p);
		placement.mul(view);
		assertIdentity(placement);

		// CameraOpenGL.setLense: the fov spans the shorter side, and the front clip plane maps to depth -1
		int[][] screens = { { 320, 240 }, { 240, 400 } };
		for (int[] s : screens) {
			float w = s[0], h = s[1], zoom = Math.min(w, h) / 2f / (float) Math.tan(Math.toRadians(30));
			Matrix4f proj = new Matrix4f(), zFlip = new Matrix4f();
			proj.getPerspectiveByFov(60, w / h, 1, 400);
			zFlip.setScale(1, 1, -1);
			proj.mul(zFlip);
			float x = 3, y = -2, z = 25, cw = proj.m30 * x + proj.m31 * y + proj.m32 * z + proj.m33;
			assertEquals(x * zoom / z, (proj.m00 * x + proj.m01 * y + proj.m02 * z + proj.m03) / cw * w / 2, 0.01f);
			assertEquals(y * zoom / z, (proj.m10 * x + proj.m11 * y + proj.m12 * z + proj.m13) / cw * h / 2, 0.01f);
			assertEquals(-1f, (proj.m22 + proj.m23) / (proj.m32 + proj.m33), EPS);
		}
	}

	/** mul post-multiplies and allows this == b; invert inverts a general matrix. */
	@Test
	public void productOrderAndInversion() {
		Matrix4f t = new Matrix4f(), r = new Matrix4f(), m = new Matrix4f();
		t.set(1, 2, 3);
		r.rotY((float) Math.PI / 2);
		m.set(t);
		m.mul(r);
		Vector3f p = new Vector3f(1, 0, 0);
		m.transform(p);
		assertVec(1, 2, 2, p); // rotated first, then translated

		Matrix4f expected = new Matrix4f(), aliased = new Matrix4f();
		expected.mul(r, m);
		aliased.set(m);
		aliased.mul(r, aliased);
		assertMatrixEquals(expected, aliased);

		// an affine matrix with a scale, times a projection
		m.m11 *= 2f;
		r.getPerspectiveByFov(45, 1.5f, 0.5f, 100);
		m.mul(r);
		Matrix4f inv = new Matrix4f();
		inv.set(m);
		inv.invert();
		inv.mul(m);
		assertIdentity(inv);
	}

	/** normalize(v) takes v over even when it already has unit length. */
	@Test
	public void normalizeFromAnotherVector() {
		Vector3f v = new Vector3f(5, 5, 5);
		v.normalize(new Vector3f(0, 0, 1));
		assertVec(0, 0, 1, v);
	}

	/** Matrix4f.set(Quat4f) matches Quat4f's own conversions and makeQuatFromVecs' direction. */
	@Test
	public void quaternionToMatrixAndBack() {
		AxisAngle4f aa = new AxisAngle4f(1, 2, 3, 1f);
		Quat4f q = new Quat4f();
		q.set(aa);
		Matrix4f fromQuat = new Matrix4f(), fromAxis = new Matrix4f();
		fromQuat.set(q);
		fromAxis.set(aa);
		assertMatrixEquals(fromQuat, fromAxis);

		Quat4f back = new Quat4f();
		back.set(fromQuat);
		assertEquals(q.x, back.x, EPS);
		assertEquals(q.y, back.y, EPS);
		assertEquals(q.z, back.z, EPS);
		assertEquals(q.w, back.w, EPS);
		AxisAngle4f aaBack = new AxisAngle4f();
		aaBack.set(fromQuat);
		assertEquals(1f, aaBack.angle, EPS);

		// the copy goes through Tuple4f.set
		back.set(q);
		assertEquals(q.w, back.w, 0f);

		Vector3f from = new Vector3f(0, 0, 1), to = new Vector3f(1, 0, 0);
		Quat4f.makeQuatFromVecs(q, from, to);
		fromQuat.set(q);
		fromQuat.transformNormal(from);
		assertVec(1, 0, 0, from);
	}
}
