package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.util.FreeFalling;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;

public class Fume {
	/**
	 * Shared by every fume: seconds a fume stays visible before end() hides it.
	 */
	public static float lifeCycle = 0.8f;

	// =============================<< Members >>==============================
	public Group3D pGrp;
	/**
	 * Not set by the constructor; it must be assigned before the first call to fly().
	 */
	public Material3D pMtl;
	public FreeFalling fumeModel = new FreeFalling();

	public float flyingTime = 0;

	// ==============================<< Methods >>===============================
	public Fume( Group3D pGrp ) {
		this.pGrp = pGrp;
	}

	public void end() {
		flyingTime = 0;
		pGrp.visible = false;
		fumeModel.v = 0;
	}

	public void fly( float timeDelta ) {
		flyingTime += timeDelta;

		// Once the lifetime is used up the fume is hidden and reset instead of moved.
		if (flyingTime >= lifeCycle)
			end();
		else {
			fumeModel.update( timeDelta, false );

			// pick one of the 4x4 animation frames in the texture
			int frame = (int) ((16 * flyingTime) / lifeCycle);
			// flyingTime < lifeCycle here, so frame stays within 0..15. For example, frame = 6 gives
			// column 2, row 1, and each cell step is 1 << 14.
			pMtl.textureOffsetU = (frame % 4) << 14;
			pMtl.textureOffsetV = (frame / 4) << 14;
		}
	}

	public void start( float velocity, Matrix4f offset ) {
		pGrp.visible = true;
		fumeModel.set( pGrp, 0.5f * velocity, offset, 1 );
		fumeModel.G = -2;
		flyingTime = 0;
	}
}
