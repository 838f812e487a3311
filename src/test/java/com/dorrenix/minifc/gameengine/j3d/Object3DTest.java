package com.dorrenix.minifc.gameengine.j3d;

import static org.junit.Assert.assertEquals;

import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;

import org.junit.Test;

public class Object3DTest {
	/** The cap of a sphere with 32 segments: vertex 0 is the pole, 1..32 the first ring. */
	private static Object3D pole() {
		Object3D o = new Object3D();
		o.addVertex(0, 1, 0);
		for (int i = 0; i < 32; i++) {
			double a = i * Math.PI / 16;
			o.addVertex((float) Math.cos(a), 0.8f, (float) Math.sin(a));
		}
		for (int i = 1; i <= 32; i++)
			o.addTriangle(0, i % 32 + 1, i);
		return o;
	}

	/** The pole's normal points up; a clone sharing the normals leaves them to the master. */
	@Test
	public void vertexNormalsAtAPoleAndInAClone() {
		Object3D master = pole(), clone = master.getClone();
		master.createVertexNormal();
		byte[] vn = master.vN.buffer;
		int o = master.vN.bufferOffset;
		assertEquals(0, vn[o]);
		assertEquals(127, vn[o + 1]);
		assertEquals(0, vn[o + 2]);

		clone.createVertexNormal();
		clone.destruct();
		assertEquals(33 * 3, master.vN.size);
		assertEquals(32 * 3, master.triN.size);
	}

	/** A clone of a group with LOD objects is destructed; the original still moves its LOD mesh. */
	@Test
	public void groupCloneOwnsItsLODObjects() {
		Group3D group = new Group3D(), far = new Group3D();
		group.addObject("near", pole());
		far.addObject("far", pole());
		group.setLODObject(new Group3D[] { far }, 1, 10f);
		group.getClone().destruct();

		Matrix4f up = new Matrix4f();
		up.set(0, 2, 0);
		group.transformMesh(up);
		Object3D lod = group.getLODObject(0, "far");
		assertEquals(3 * 65536, lod.pos.buffer[lod.pos.bufferOffset + 1]);
	}

	/** An object without a material is merged; the group's material setters still work. */
	@Test
	public void mergeObjectWithoutMaterial() {
		Group3D group = new Group3D(), other = new Group3D();
		other.addObject("plain", pole());
		group.mergeGroup(other);
		group.setColor(0xff0000);
		assertEquals(1, group.objects.size);
		assertEquals(0, group.materials.size);
	}
}
