/*
 * Allows subdivision of band triangles two levels deep when vertices 1 and 3 have summed screen
 * depth below 64, one level below 128, otherwise none.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.gameengine.j3d.omnig.Triangle;

class BandTessellationListener extends Triangle.TessellationListener {
	@Override
	public int getTessellationLevels() {
		return 100;
	}
	@Override
	public boolean shouldTriangleBeDivided() {
		int zSum = triV1.scrz + triV3.scrz;
		return tessellationLevel < 2 - (zSum >> 6);
	}
}
