/*
 * Sets up an engine camera for a fixed screen size and lens, storing clip distances, the
 * half-angle tangent and the aspect ratio, both in 10-bit fixed point.
 */
package com.dorrenix.snowrallycanadajava.blackberry;

import com.dorrenix.minifc.gameengine.j3d.Camera;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.ministl.MathUtil;

public class CameraOmniG extends Camera {
	public CameraOmniG(
		Scene3D scene,
		int width,
		int height,
		int direction,
		float newFov,
		float nearPlane,
		float farPlane) {
		super(scene, direction);
		
		setViewport(width, height);
		setLense(newFov, nearPlane, farPlane);
	}
	
	public void destruct() {
		super.destruct();
	}

	public void setLense(float newFov, float nearPlane, float farPlane) {
		// A non-positive field of view becomes 1 so the tangent stays finite.
		this.fov = newFov <= 0 ? 1 : newFov;

		this.frontClip = nearPlane;
		this.backClip = farPlane;

		// For example, 90 degrees gives tan(45°)·1024 = 1024.
		this.fovTan = (int) ((float) Math.tan(MathUtil.deg2rad(fov) * 0.5f) * 1024.0f);
	}

	public void setViewport(int inScreenWidth, int inScreenHeight) {
		this.screenWidth = inScreenWidth;
		this.screenHeight = inScreenHeight;
		
		this.baseSize = Math.min(screenWidth, screenHeight);
		// For example, 320×240 gives (320·1024)/240 = 1365.
		this.aspectRatio = (inScreenWidth << 10) / inScreenHeight;
	}
}
