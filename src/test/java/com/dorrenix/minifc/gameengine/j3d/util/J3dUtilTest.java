/*
 * Tests 3D utility code: Box3D's extent, FreeFalling's matrix and motion, J3dsLoader's private
 * loadModel on hand-built .3ds byte streams, and MeshAnalyzer picking along a fixed axis or a free
 * ray. triangle wraps one triangle in a group. chunk nests chunks by concatenating their bodies,
 * so each length covers every child. load calls the private loader by reflection with scale 1 and
 * the last two arguments null.
 */
package com.dorrenix.minifc.gameengine.j3d.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class J3dUtilTest {
	private static final float EPS = 1e-3f;

	/** A group holding one triangle. */
	private static Group3D triangle(float... v) {
		Object3D obj = new Object3D();
		for (int i = 0; i < 9; i += 3)
			obj.addVertex(v[i], v[i + 1], v[i + 2]);
		obj.addTriangle(0, 1, 2);
		Group3D group = new Group3D();
		group.addObject("tri", obj);
		return group;
	}

	/** A .3ds chunk: little-endian id and length, then the body. */
	private static byte[] chunk(int id, byte[]... body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] b : body)
			out.writeBytes(b);
		// The length counts the 6-byte header plus the body; for example chunk(0xA000, "mat\0") is
		// 6 + 4 = 10 bytes, with the id written as a little-endian short.
		return ByteBuffer.allocate(6 + out.size()).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) id).putInt(6 + out.size()).put(out.toByteArray()).array();
	}

	private static Group3D load(byte[] data) throws Exception {
		// The loader is private, so it is looked up by its exact parameter types; any other
		// signature throws NoSuchMethodException.
		Method m = J3dsLoader.class.getDeclaredMethod("loadModel", InputStream.class, float.class, String.class, String.class);
		m.setAccessible(true);
		// An exception thrown inside the loader reaches the test wrapped in
		// InvocationTargetException.
		return (Group3D) m.invoke(null, new ByteArrayInputStream(data), 1f, null, null);
	}

	@Test
	public void boxKeepsItsSizeWhenDepthIsTheLargest() {
		Box3D box = new Box3D(0.01f, 10, 20, 40, null, null);
		Vector3f min = new Vector3f(), max = new Vector3f();
		box.getObject().getBoundingBox(min, max);
		assertEquals(box.fWidth, max.x - min.x, EPS);
		assertEquals(box.fDepth, max.z - min.z, EPS);
	}

	@Test
	public void freeFallingKeepsScaleAndHeading() {
		Group3D group = new Group3D();
		FreeFalling fall = new FreeFalling();
		// After one update the matrix must still hold 2 in m00 and 1 in m03.
		fall.set(group, 0, 1, 2, 3, 2f);
		fall.update(0.1f);
		assertEquals(2f, group.matrix.m00, EPS);
		assertEquals(1f, group.matrix.m03, EPS);

		// a launch turned to +x, then a launch by position alone: it goes forward along +z
		Matrix4f turned = new Matrix4f();
		turned.rotY((float) Math.PI / 2);
		// The first launch uses a matrix turned a quarter turn about y; the second, by position
		// alone, must not keep that heading, so after update the location has moved to z = 1 with
		// x still 0.
		fall.set(group, 10, turned);
		fall.set(group, 10, 0, 0, 0, 1f);
		fall.update(0.1f, true);
		assertEquals(0f, fall.location.x, EPS);
		assertEquals(1f, fall.location.z, EPS);
	}

	@Test
	public void loaderScalesMaterialColourAndShininess() throws Exception {
		// The colour subchunk 0x0010 holds three little-endian floats, 0.5, 0.25 and 1, which must
		// become 0x80, 0x40 and 0xFF; the percentage subchunk 0x0030 holds the short 50, which
		// must give a reflectivity of 127.
		byte[] rgb = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(0.25f).putFloat(1f).array();
		byte[] half = {50, 0};
		Group3D model = load(chunk(0x4D4D, chunk(0x3D3D, chunk(0xAFFF,
				chunk(0xA000, "mat\0".getBytes()),
				chunk(0xA020, chunk(0x0010, rgb)),
				chunk(0xA041, chunk(0x0030, half))))));
		Material3D mat = model.getMaterial("mat");
		assertEquals(0x8040FF, mat.color);
		assertEquals(127, mat.reflectivity);
	}

	@Test(timeout = 10000)
	public void loaderStopsAtANameCutByTheEndOfTheFile() throws Exception {
		byte[] whole = chunk(0x4D4D, chunk(0x3D3D, chunk(0x4000, "box\0".getBytes())));
		// Cutting two bytes leaves the name as "bo" with no terminator while the chunk lengths
		// still claim the full size; the timeout fails the test if reading the name never ends.
		byte[] cut = Arrays.copyOf(whole, whole.length - 2);
		assertNotNull(load(cut));
	}

	@Test
	public void pickingFindsTheTriangle() {
		// five-argument overload: along z onto the plane z = y / 4
		Group3D slope = triangle(0, 0, 0, 4, 0, 0, 0, 4, 1);
		MeshAnalyzer analyzer = new MeshAnalyzer(slope, false, 1, 1, 1);
		Vector3f hit = new Vector3f(), normal = new Vector3f();
		// The ray runs along z through x = 1, y = 1, which lies inside the triangle (x + y <= 4);
		// the plane through the corners is z = y / 4, so the hit is at z = 0.25.
		assertSame(slope.getTheFirstObject(), analyzer.getPickedTriangle(null, new Vector3f(1, 1, 5), hit, normal, MeshAnalyzer.BIDIRECTION));
		assertEquals(0.25f, hit.z, EPS);

		// a wall flat on x, picked along x
		Group3D wall = triangle(0, 0, 0, 0, 4, 0, 0, 0, 4);
		analyzer = new MeshAnalyzer(wall, false, 10, 10, 10);
		// The wall lies in the plane x = 0, so a pick along x from (3, 1, 1) hits at x = 0.
		assertNotNull(analyzer.getPickedTriangle(null, new Vector3f(3, 1, 1), hit, normal, MeshAnalyzer.PICK_ALONG_X, MeshAnalyzer.BIDIRECTION));
		assertEquals(0f, hit.x, EPS);

		// free-axis picking: a ray down from above onto a triangle away from the origin
		Group3D floor = triangle(2, 1, 2, 2, 1, 6, 6, 1, 2);
		analyzer = new MeshAnalyzer(floor, true, 1, 1, 1);
		// The ray drops straight down at x = 3, z = 3, inside the corners' x + z <= 8 region, onto
		// the plane y = 1.
		assertNotNull(analyzer.getPickedTriangle(new Vector3f(3, 5, 3), new Vector3f(3, 0, 3), hit, normal, MeshAnalyzer.PICK_ALONG_FREE_AXIS, MeshAnalyzer.BIDIRECTION));
		assertEquals(1f, hit.y, EPS);
	}
}
