/*
 * OmniG camera that stores viewport and lens settings, precomputing the FOV tangent and aspect
 * ratio as fixed-point values scaled by 1024.
 */
package com.dorrenix.minifc.gameengine.j3d.omnig;

import com.dorrenix.minifc.gameengine.j3d.Camera;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.ministl.MathUtil;

public class CameraOmniG extends Camera {
	// Construction
	public CameraOmniG(Scene3D parentScene, int screenWidth, int screenHeight, int mode, float fov,
			float frontClip, float backClip) {
		super(parentScene, mode);
		setViewport(screenWidth, screenHeight);
		setLense(fov, frontClip, backClip);
	}

	@Override
	public void destruct() {
		super.destruct();
	}

	// Public Interfaces
	@Override
	public void setLense(float fov, float frontClip, float backClip) {
		// A zero or negative FOV would give a zero or negative tangent, so it is forced to one
		// degree.
		if (fov <= 0)
			fov = 1;
		this.fov = fov;
		this.frontClip = frontClip;
		this.backClip = backClip;
		// Half-angle tangent times 1024, truncated; e.g. fov 90 gives tan(45°) = 1, so fovTan =
		// 1024.
		this.fovTan = (int) ((float) Math.tan(MathUtil.deg2rad(fov) * .5f) * 1024f);
	}

	@Override
	public void setViewport(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		baseSize = Math.min(screenWidth, screenHeight);
		// Width over height in 10-bit fixed point, e.g. 640x480 gives 655360 / 480 = 1365; height
		// must be non-zero or the integer division throws.
		aspectRatio = (width << 10) / height;
	}
}
