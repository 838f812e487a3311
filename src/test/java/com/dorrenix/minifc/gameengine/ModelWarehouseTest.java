/*
 * Loads a 3DS model with a requested radius and measures its vertices to check that the model is
 * centred on the origin and scaled so that its largest half-extent equals that radius.
 */
package com.dorrenix.minifc.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.gameengine.gui.ModelWarehouse;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.ministl.ArrayListInt;
import com.dorrenix.stubs.HostTestRunner;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class ModelWarehouseTest {
	/**
	 * Half the largest extent of all vertices, and the largest offset of the box centre.
	 */
	private static float[] extent(Group3D group) {
		// Start at the extreme floats, so the first vertex sets both min and max.
		float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
		float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int i = 0; i < group.objects.size; i++) {
			ArrayListInt pos = ((Object3D) group.objects.elementAt(i)).pos;
			for (int j = 0; j < pos.size; j++) {
				// Positions are 16.16 fixed point, so dividing by 65536 gives units; j % 3 picks
				// x, y or z from the packed triples.
				float v = pos.buffer[pos.bufferOffset + j] / 65536f;
				min[j % 3] = Math.min(min[j % 3], v);
				max[j % 3] = Math.max(max[j % 3], v);
			}
		}
		float half = 0, centre = 0;
		for (int k = 0; k < 3; k++) {
			half = Math.max(half, (max[k] - min[k]) / 2);
			// For a centred box, max + min is near 0 on every axis; for min -2 and max 4 the
			// centre offset is 1.
			centre = Math.max(centre, Math.abs(max[k] + min[k]) / 2);
		}
		return new float[] {half, centre};
	}

	@Test
	public void aModelIsCentredAndScaledToItsRadius() {
		MIDlet.assetManager = RuntimeEnvironment.getApplication().getAssets();
		Group3D model = new ModelWarehouse().getModel("/scenes/common/", "checkpoint.3DS", 12f, null);

		assertTrue(model.objects.size > 0);
		assertEquals(12f, model.radius, 0f);
		// Half the widest axis must match the radius of 12 to within 0.05.
		assertEquals(12f, extent(model)[0], 0.05f);
		assertEquals(0f, extent(model)[1], 0.05f);
	}
}
