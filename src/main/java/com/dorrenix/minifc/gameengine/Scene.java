package com.dorrenix.minifc.gameengine;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle of a GameCanvas holding groups. A 3D scene renders through its pipeline. A buffered
 * scene draws into its own offscreen bitmap in updateBuffer, and a frame only shows that bitmap
 * (flipBuffer): with Graphics on a double-buffered desktop, through OpenGL otherwise.
 */
public class Scene {
	/**
	 * 0 sprite scene, 1 3D scene.
	 */
	public int type;
	public int x, y, width, height;
	/**
	 * -1 means none.
	 */
	public int bkgColor = -1;
	public Texture bkgTexture;
	public boolean visible = true;
	public boolean buffered;
	/**
	 * Kept from the template; the offscreen bitmap is cleared to full transparency instead.
	 */
	public int transparentColor;
	public StrBuf name = StrBuf.newInstance();
	/**
	 * The canvas the scene was added to; null before.
	 */
	public GameCanvas container;
	public ArrayList groups = new ArrayList(16, "Scene.groups");
	public RenderPipeline renderPipeline;
	/**
	 * The desktop bitmap that unbuffered scenes draw on.
	 */
	public Bitmap _targetBitmap;
	public Bitmap _redirectedBitmap;
	public ScenePreRenderListener pScenePreRenderListener;
	public ScenePostRenderListener pScenePostRenderListener;

	private Bitmap buffer;

	/**
	 * Destructs the pipeline, the groups and the offscreen bitmap; a second call finds nothing
	 * left.
	 */
	public void destruct() {
		if (renderPipeline != null) {
			renderPipeline.destruct();
			renderPipeline = null;
		}
		for (int i = 0; i < groups.size; i++)
			((Group) groups.elementAt(i)).destruct();
		groups.removeAllElements();
		if (buffer != null) {
			buffer.destruct();
			buffer = null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return name.equals(obj);
		}
		return this == obj;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public Group getGroup(String name) {
		return (Group) groups.elementByName(name);
	}

	/**
	 * The same name may be added more than once; getGroup finds the first.
	 */
	public void addGroup(String name, Group group) {
		group.name.set(name);
		group.container = this;
		groups.addElement(group);
	}

	public boolean isInitialized() {
		return renderPipeline != null;
	}

	public RenderPipeline getRenderPipeline() {
		return renderPipeline;
	}

	public int getXOnDesktop() {
		return container.x + x;
	}

	public int getYOnDesktop() {
		return container.y + y;
	}

	/**
	 * A buffered scene's offscreen bitmap, made at the first call; without a double buffer its
	 * sides are powers of two for OpenGL, and only the top left width x height is used. An
	 * unbuffered scene gets the desktop bitmap.
	 */
	public Bitmap getBitmap() {
		if (!buffered) {
			return _targetBitmap;
		}
		if (buffer == null || buffer.width < width || buffer.height < height) {
			int w = width, h = height;
			if (!Desktop.hasDoubleBuffer) {
				w = Integer.highestOneBit(w - 1) << 1;
				h = Integer.highestOneBit(h - 1) << 1;
			}
			if (buffer != null)
				buffer.destruct();
			buffer = new Bitmap(w, h);
		}
		return buffer;
	}

	public void render(float interval) {
		if (renderPipeline != null) {
			renderPipeline.render(interval);
		}
	}

	/**
	 * Draws the scene into its offscreen bitmap. With clear set the bitmap is emptied first.
	 */
	public void updateBuffer(boolean clear) {
		Bitmap bitmap = getBitmap();
		if (clear) {
			bitmap.image._androidBitmap.eraseColor(0);
		}
		paint(bitmap.graphics, 0, 0);
		OpenGLUtil.unloadBitmapFromGPU(bitmap);
	}

	public void flipBuffer() {
		if (Desktop.hasDoubleBuffer) {
			getBitmap()._drawToGraphics(_targetBitmap.graphics, 0, 0, width, height, getXOnDesktop(), getYOnDesktop(), width, height, 255, false);
		} else {
			OpenGLUtil.flipBufferedScene(this);
		}
	}

	/**
	 * Paints bkgColor and bkgTexture, leaving what lies below when both are unset.
	 */
	public void renderBackground() {
		if (Desktop.hasDoubleBuffer) {
			if (buffered) {
				paintBackground(getBitmap().graphics, 0, 0);
			} else {
				paintBackground(_targetBitmap.graphics, getXOnDesktop(), getYOnDesktop());
			}
		} else {
			if (bkgColor != -1) {
				OpenGLUtil.fillRect(this, 0, 0, width, height, bkgColor, 0);
			}
			if (bkgTexture != null) {
				OpenGLUtil.drawImage(this, bkgTexture.getCurrentSurface(), 0, 0, width, height);
			}
		}
	}

	/**
	 * Draws the scene with g, its top left corner at (ox, oy).
	 */
	protected void paint(Graphics g, int ox, int oy) {
		paintBackground(g, ox, oy);
	}

	protected final void paintBackground(Graphics g, int ox, int oy) {
		if (bkgColor != -1) {
			g.setColor(bkgColor);
			g.fillRect(ox, oy, width, height);
		}
		if (bkgTexture != null) {
			bkgTexture.getCurrentSurface().scaleToGraphics(g, ox, oy, width, height);
		}
	}

	public interface ScenePreRenderListener {
		void preRender(Scene scene, float interval);
	}

	public interface ScenePostRenderListener {
		void postRender(Scene scene, float interval);
	}
}
