package com.dorrenix.minifc.gameengine.j3d.vecmath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	/** Camera.getMatrix (true) and getGroupMatrix (false), then both pipelines' projections. */
	@Test
	public void cameraLookatAndProjection() {
		Vector3f eye = new Vector3f(0, 0, -10), target = new Vector3f(), up = new Vector3f(0, 1, 0);
		Matrix4f view = new Matrix4f(), placement = new Matrix4f();
		view.lookat(eye, target, up, true);
		placement.lookat(eye, target, up, false);

		// world +x is on the right, +y up, and the point in front has z > 0
		Vector3f p = new Vector3f(2, 1, 0);
		view.transform(p);
		assertVec(2, 1, 10, p);
		placement.transform(p);
		assertVec(2, 1, 0, p);
		placement.get(p);
		assertVec(0, 0, -10, p);

		// any pose: the target lies on +z at its distance, and placement * view = identity
		eye.set(3, 4, -8);
		target.set(1, 2, 5);
		view.lookat(eye, target, up, true);
		placement.lookat(eye, target, up, false);
		view.transform(target, p);
		assertVec(0, 0, (float) Math.sqrt(4 + 4 + 169), p);
		placement.mul(view);
		assertIdentity(placement);

		// GL projection (CameraOpenGL.setLense) lands where RenderPipeline3DOmniG puts the point
		float fov = 60, near = 1, far = 400;
		int[][] screens = { { 320, 240 }, { 240, 400 } };
		for (int[] s : screens) {
			int w = s[0], h = s[1];
			Matrix4f proj = new Matrix4f(), zFlip = new Matrix4f();
			proj.getPerspectiveByFov(fov, (float) w / h, near, far);
			zFlip.setScale(1, 1, -1);
			proj.mul(zFlip);

			float cmx = 3, cmy = -2, cmz = 25;
			float cx = w / 2, cy = h / 2;
			float zoom = Math.min(w, h) / 2f / (float) Math.tan(Math.toRadians(fov) / 2);
			float cw = proj.m30 * cmx + proj.m31 * cmy + proj.m32 * cmz + proj.m33;
			float ndcX = (proj.m00 * cmx + proj.m01 * cmy + proj.m02 * cmz + proj.m03) / cw;
			float ndcY = (proj.m10 * cmx + proj.m11 * cmy + proj.m12 * cmz + proj.m13) / cw;
			assertEquals(cx + cmx * zoom / cmz, cx + ndcX * w / 2, 0.01f);
			assertEquals(cy - cmy * zoom / cmz, cy - ndcY * h / 2, 0.01f);
			// the front clip plane maps to depth -1
			assertEquals(-1f, (proj.m22 * near + proj.m23) / (proj.m32 * near + proj.m33), EPS);
		}
	}

	/** mul post-multiplies and allows this == a or this == b; invert works in place. */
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
		p.set(1, 0, 0);
		m.transformNormal(p, p);
		assertVec(0, 0, -1, p);

		Matrix4f expected = new Matrix4f();
		expected.mul(r, m);
		Matrix4f aliased = new Matrix4f();
		aliased.set(m);
		aliased.mul(r, aliased);
		assertMatrixEquals(expected, aliased);
		expected.mul(m, r);
		aliased.set(m);
		aliased.mul(aliased, r);
		assertMatrixEquals(expected, aliased);

		// a general affine matrix and a projection both invert
		m.rotX(0.3f);
		r.rotZ(-1.1f);
		m.mul(r);
		m.setTranslation(5, -6, 7);
		m.m11 *= 2f;
		Matrix4f inv = new Matrix4f();
		inv.set(m);
		inv.invert();
		inv.mul(m);
		assertIdentity(inv);
		m.getPerspectiveByFov(45, 1.5f, 0.5f, 100);
		inv.set(m);
		inv.invert();
		inv.mul(m, inv);
		assertIdentity(inv);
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

		// the copy goes through Tuple4f.set (it used to call itself)
		back.set(q);
		assertEquals(q.w, back.w, 0f);

		Vector3f from = new Vector3f(0, 0, 1), to = new Vector3f(1, 0, 0);
		Quat4f.makeQuatFromVecs(q, from, to);
		fromQuat.set(q);
		fromQuat.transformNormal(from);
		assertVec(1, 0, 0, from);
	}

	/**
	 * Tuple3f has no set(int, int, int): int literals keep their value, and 16.16 vertex data is
	 * scaled by the caller, which round-trips with Tuple3i.set(Tuple3f) as MeshAnalyzer needs.
	 */
	@Test
	public void intArgumentsArePlainValuesAndFixedPointIsScaled() {
		Vector3f v = new Vector3f();
		v.set(0, 15, 100);
		assertVec(0, 15, 100, v);

		int[] vertex = { 131072 + 5, -98304, 655360 };
		v.set(vertex[0] * 1.5258789e-05f, vertex[1] * 1.5258789e-05f, vertex[2] * 1.5258789e-05f);
		assertTrue(v.x > 2f && v.x < 2.001f);
		Tuple3i grid = new Tuple3i();
		grid.set(v);
		assertEquals(vertex[0], grid.x);
		assertEquals(vertex[1], grid.y);
		assertEquals(vertex[2], grid.z);
	}
}
