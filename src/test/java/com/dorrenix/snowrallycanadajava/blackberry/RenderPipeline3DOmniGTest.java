package com.dorrenix.snowrallycanadajava.blackberry;

import static org.junit.Assert.assertEquals;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.omnig.Triangle;
import com.dorrenix.minifc.gameengine.j3d.omnig.Vertex3D;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class RenderPipeline3DOmniGTest {
	/**
	 * Vertex and triangle lists that start past the front of their arrays: the indexed vertices
	 * are found from the list's start, and a range that wraps past the last triangle goes on at
	 * the first (the triangles lie behind the camera, so none is drawn).
	 */
	@Test
	public void listsWithAnOffsetAreReadFromTheirStart() {
		RenderPipeline3DOmniG pipeline = new RenderPipeline3DOmniG(new Scene3D(0, 0, 64, 48, 0, null));
		Object3D object = new Object3D();
		object.parent = new Group3D();
		object.material = new Material3D();
		object.vertices = new ArrayList(4);
		object.vertices.addElement(null);
		for (int i = 0; i < 3; i++) {
			Vertex3D v = new Vertex3D();
			v.x = i << 16;
			v.z = -65536;
			object.vertices.addElement(v);
		}
		object.vertices.bufferOffset = 1;
		object.vertices.size = 3;
		object._vertexIndices = new short[] {0, 2, 4};
		object.triangles = new ArrayList(5);
		object.triangles.addElement(null);
		object.triangles.addElement(null);
		for (int i = 0; i < 3; i++) {
			Triangle t = new Triangle();
			t.v2 = 1;
			t.v3 = 2;
			object.triangles.addElement(t);
		}
		object.triangles.bufferOffset = 2;
		object.triangles.size = 3;
		object.triangleIndex0 = 2;
		object.triangleIndex1 = 1;
		pipeline.renderObject(object);
		assertEquals(-65536, ((Vertex3D) object.vertices.elementAt(2)).cmz);
	}
}
