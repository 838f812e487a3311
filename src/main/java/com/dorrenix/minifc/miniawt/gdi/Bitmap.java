package com.dorrenix.minifc.miniawt.gdi;

import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An ARGB picture (0xAARRGGBB, rows of width pixels) held in pixelBuffer, in a platform image, or
 * in both. Pixel code (the software rasterizer, OpenGL uploads, filters) works on pixelBuffer;
 * drawing onto a Graphics uses the image when there is one and pixelBuffer otherwise. An offscreen
 * bitmap, Bitmap(w, h), has only an image, and its graphics draws into it.
 */
public class Bitmap {
	public static boolean createImageCanBoostPerformance = true;

	public int[] pixelBuffer;
	public int pixelOffset;
	public int pixelNum;
	public int width;
	public int height;
	public int bitsPerPixel = 32;
	public Graphics graphics;
	public boolean hasAlphaChannel;
	public boolean hasTransparentColor;
	/**
	 * RGB only; -1 means none.
	 */
	public int transparentColor = -1;
	public Image image;
	public boolean isInGPU;
	/**
	 * -1 until OpenGL names a texture for this bitmap.
	 */
	public int textureId = -1;

	/**
	 * Without an image, pixelBuffer is copied into this on each draw.
	 */
	private android.graphics.Bitmap pixelImage;

	private static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static Rect srcRect = new Rect(), dstRect = new Rect();

	public Bitmap() {
	}

	/**
	 * Allocates a cleared pixelBuffer of w*h pixels.
	 */
	public Bitmap(int w, int h, boolean allocate) {
		this(w, h, allocate, allocate ? new int[w * h] : null);
	}

	/**
	 * Wraps pixels, which the caller keeps using.
	 */
	public Bitmap(int w, int h, boolean b, int[] pixels) {
		width = w;
		height = h;
		pixelNum = w * h;
		pixelBuffer = pixels;
	}

	/**
	 * An offscreen bitmap: a transparent platform image of w x h with graphics drawing into it.
	 * pixelBuffer stays null.
	 */
	public Bitmap(int w, int h) {
		width = w;
		height = h;
		pixelNum = w * h;
		hasAlphaChannel = true;
		android.graphics.Bitmap androidBitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
		image = new Image(androidBitmap);
		graphics = new Graphics(new android.graphics.Canvas(androidBitmap));
	}

	/**
	 * A bitmap over a decoded platform image, with its pixels copied into pixelBuffer.
	 */
	public Bitmap(android.graphics.Bitmap androidBitmap) {
		width = androidBitmap.getWidth();
		height = androidBitmap.getHeight();
		pixelNum = width * height;
		pixelBuffer = new int[pixelNum];
		androidBitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, height);
		hasAlphaChannel = androidBitmap.hasAlpha();
		image = new Image(androidBitmap);
	}

	/**
	 * Rebuilds the platform image from pixelBuffer, after the pixels were made or changed.
	 */
	public void _updateImage() {
		android.graphics.Bitmap androidBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		androidBitmap.setPixels(pixelBuffer, pixelOffset, width, 0, 0, width, height);
		image = new Image(androidBitmap);
	}

	public void destruct() {
		destruct(false);
	}

	/**
	 * Releases the pixels and the image. With keepTexture the GL texture name and state are kept,
	 * so the bitmap still serves as an uploaded texture.
	 */
	public void destruct(boolean keepTexture) {
		pixelBuffer = null;
		image = null;
		pixelImage = null;
		if (!keepTexture) {
			graphics = null;
			textureId = -1;
			isInGPU = false;
		}
	}

	// =============================<< Pixel operations >>==============================
	public void fillRect(int color, int x, int y, int w, int h) {
		drawRect(color, x, y, w, h, true);
	}

	/**
	 * Colour first. Clipped to the bitmap.
	 */
	public void drawRect(int color, int x, int y, int w, int h, boolean fill) {
		color |= 0xFF000000;
		if (!fill) {
			drawRect(color, x, y, w, 1, true);
			drawRect(color, x, y + h - 1, w, 1, true);
			drawRect(color, x, y, 1, h, true);
			drawRect(color, x + w - 1, y, 1, h, true);
			return;
		}
		int x2 = Math.min(x + w, width);
		int y2 = Math.min(y + h, height);
		x = Math.max(x, 0);
		for (int row = Math.max(y, 0); row < y2; row++) {
			int p = pixelOffset + row * width;
			for (int col = x; col < x2; col++)
				pixelBuffer[p + col] = color;
		}
	}

	/**
	 * Opaque copy with the top left at (x, y) of dst, clipped to dst.
	 */
	public void copyToBitmap(Bitmap dst, int x, int y) {
		int sx = Math.max(0, -x), sy = Math.max(0, -y);
		int w = Math.min(width, dst.width - x) - sx;
		int h = Math.min(height, dst.height - y) - sy;
		for (int row = 0; row < h && w > 0; row++) {
			System.arraycopy(pixelBuffer, pixelOffset + (sy + row) * width + sx, dst.pixelBuffer
					, dst.pixelOffset + (y + sy + row) * dst.width + x + sx, w);
		}
	}

	public void scaleToBitmap(Bitmap dst, int x, int y, int w, int h) {
		blendToBitmap(dst, -1, x, y, w, h);
	}

	/**
	 * Scaled to w x h at (x, y) of dst, each pixel blended by its own alpha. Mode -1 copies
	 * without blending.
	 */
	public void blendToBitmap(Bitmap dst, int mode, int x, int y, int w, int h) {
		for (int row = Math.max(0, -y); row < h && y + row < dst.height; row++) {
			int src = pixelOffset + row * height / h * width;
			int p = dst.pixelOffset + (y + row) * dst.width + x;
			for (int col = Math.max(0, -x); col < w && x + col < dst.width; col++) {
				int c = pixelBuffer[src + col * width / w];
				if (mode >= 0)
					c = Color.modulate(c, dst.pixelBuffer[p + col], c >>> 24);
				dst.pixelBuffer[p + col] = c;
			}
		}
	}

	// =============================<< Drawing onto a Graphics >>==============================
	public void scaleToGraphics(Graphics g, int x, int y, int w, int h) {
		_drawToGraphics(g, 0, 0, width, height, x, y, w, h, 255, false);
	}

	public void tileToGraphics(Graphics g, int x, int y, int w, int h) {
		_drawToGraphics(g, 0, 0, width, height, x, y, w, h, 255, true);
	}

	/**
	 * Draws the part (sx, sy, sw, sh) onto g: stretched to the box (x, y, w, h), or repeated at its
	 * size over the box when tile is set. alpha is 255 for opaque. Alpha in the pixels counts
	 * when hasAlphaChannel or hasTransparentColor is set.
	 */
	public void _drawToGraphics(Graphics g, int sx, int sy, int sw, int sh, int x, int y, int w, int h, int alpha, boolean tile) {
		android.graphics.Canvas canvas = g.getAndroidCanvas();
		if (canvas == null || w <= 0 || h <= 0 || sw <= 0 || sh <= 0)
			return;
		android.graphics.Bitmap source;
		if (image != null) {
			source = image._androidBitmap;
		} else if (pixelBuffer != null) {
			if (pixelImage == null || pixelImage.getWidth() != width || pixelImage.getHeight() != height)
				pixelImage = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
			source = pixelImage;
			source.setHasAlpha(true);
			source.setPixels(pixelBuffer, pixelOffset, width, 0, 0, width, height);
			if (!hasAlphaChannel && !hasTransparentColor)
				source.setHasAlpha(false);
		} else {
			return;
		}
		x += g.getTranslateX();
		y += g.getTranslateY();
		paint.setAlpha(alpha);
		if (!tile) {
			srcRect.set(sx, sy, sx + sw, sy + sh);
			dstRect.set(x, y, x + w, y + h);
			canvas.drawBitmap(source, srcRect, dstRect, paint);
		} else if (sx == 0 && sy == 0 && sw == width && sh == height) {
			BitmapShader shader = new BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			android.graphics.Matrix m = new android.graphics.Matrix();
			m.setTranslate(x, y);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
			canvas.drawRect(x, y, x + w, y + h, paint);
			paint.setShader(null);
		} else {
			for (int ty = 0; ty < h; ty += sh) {
				int th = Math.min(sh, h - ty);
				for (int tx = 0; tx < w; tx += sw) {
					int tw = Math.min(sw, w - tx);
					srcRect.set(sx, sy, sx + tw, sy + th);
					dstRect.set(x + tx, y + ty, x + tx + tw, y + ty + th);
					canvas.drawBitmap(source, srcRect, dstRect, paint);
				}
			}
		}
	}
}
