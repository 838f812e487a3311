/*
 * Allows subdivision of track triangles while the level is below three at nearest vertex depth
 * under 32, below two up to 45, below one up to 55, and none beyond.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.gameengine.j3d.omnig.Triangle;

class TrackTessellationListener extends Triangle.TessellationListener {
	@Override
	public int getTessellationLevels() {
		return 100;
	}

	@Override
	public boolean shouldTriangleBeDivided() {
		int minZ = Math.min(triV2.scrz, Math.min(triV1.scrz, triV3.scrz));
		minZ = minZ * minZ >> 10;
		return tessellationLevel < 3 - minZ;
	}

}
