package com.dorrenix.minifc.gameengine;

/**
 * A renderer of one scene. type 0 is the software pipeline, 2 OpenGL; above 0 the buffers are
 * swapped after the frame when the desktop has no double buffer.
 */
public abstract class RenderPipeline {
	public int type;
	/**
	 * Flipped every frame in which time passes; animated textures advance once per flip.
	 */
	public boolean cycleParity;

	public RenderPipeline(int type) {
		this.type = type;
	}

	/**
	 * @param elapsed seconds since the last frame; 0 on a repaint
	 */
	public abstract void render(float elapsed);

	public String getInfo() {
		return "";
	}

	public void destruct() {
	}
}
