/*
 * Camera for the OpenGL pipeline. The constructor sets the viewport first, then the lens. The lens
 * builds a perspective projection from the field of view and the scene's aspect, flips its Z axis,
 * and loads it into GL's projection matrix, reusing the cached matrix fields on every lens change.
 */
package com.dorrenix.minifc.gameengine.j3d.opengl;

import com.dorrenix.minifc.gameengine.j3d.Camera;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.ministl.MathUtil;

import javax.microedition.khronos.opengles.GL10;

public class CameraOpenGL extends Camera {
	
	private Matrix4f projectionMatrix = new Matrix4f();
	private Matrix4f zFlipMatrix = new Matrix4f();
	
	public CameraOpenGL(Scene3D scene3d, int width, int height, int mode,
			float fieldOfView, float frontClip, float backClip) {
		super(scene3d, mode);
		setViewport(width, height);
		setLense(fieldOfView, frontClip, backClip);
	}
	
	@Override
	public void destruct() {
		super.destruct();
	}
	
	@Override
	public void setLense(float fieldOfView, float frontClip, float backClip) {
		// A non-positive field of view falls back to 1 before anything is derived from it.
		this.fov = fieldOfView <= 0.0f ? 1 : fieldOfView;
		this.frontClip = frontClip;
		this.backClip = backClip;
		
		float tan = (float) Math.tan(MathUtil.deg2rad(fov) * 0.5f);
		// Tangent of half the angle in 10-bit fixed point, for example a fov of 90 gives tan 1.0,
		// stored as 1024.
		this.fovTan = (int) (tan * 1024);
		
		RenderPipeline3DOpenGL rp = (RenderPipeline3DOpenGL) scene.renderPipeline;
		
		// The aspect comes from the scene size, not from the width and height last given to
		// setViewport.
		projectionMatrix.getPerspectiveByFov(fov, (float) scene.width / scene.height, frontClip, backClip);
		
		zFlipMatrix.setIdentity();
		// Flip Z-axis to match visible space and view frustum
		zFlipMatrix.setScale(1, 1, -1);
		projectionMatrix.mul(zFlipMatrix);
		
		// The pipeline's context is made current before switching to the projection stack, because
		// setCurrentMatrix loads into whichever matrix mode is active.
		rp.makeCurrent();
		rp.gl.glMatrixMode(GL10.GL_PROJECTION);
		OpenGLUtil.setCurrentMatrix(projectionMatrix);
	}
	
	@Override
	public void setViewport(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
		
		baseSize = Math.min(screenWidth, screenHeight);
		// Aspect in 10-bit fixed point, for example 800x480 gives 819200/480 = 1706; a height of
		// zero throws ArithmeticException.
		aspectRatio = (width << 10) / height;
		
		OpenGLUtil.setViewport(scene);
	}
	
}
