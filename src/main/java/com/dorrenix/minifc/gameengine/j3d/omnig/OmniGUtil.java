/*
 * Draws rectangles and bitmaps into the bitmap of the scene held by the shared static
 * renderPipeline, offset by the passed scene's x and y. renderPipeline must be assigned before any
 * call, since each path reads it first.
 */
package com.dorrenix.minifc.gameengine.j3d.omnig;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.Color;

public class OmniGUtil {
	static RenderPipeline3DOmniG renderPipeline;

	private static void drawModulatedRect(Scene scene, int x, int y, int width,
			int height, int color, int alphaPermillage, boolean fill) {
		// Negative sizes draw nothing, and so does an alpha of 255; 0 draws opaquely through
		// Bitmap.drawRect, and any other value blends.
		if (width < 0 || height < 0 || alphaPermillage == 255)
			return;

		Bitmap bmp = renderPipeline.scene.getBitmap();
		if (alphaPermillage == 0) {
			// No blending: draw straight to the scene's bitmap.
			bmp.drawRect(color, scene.x + x, scene.y + y, width, height, fill);
		} else {
			// Modulated fill, clipped against the bitmap bounds.
			x += scene.x;
			y += scene.y;
			int x2 = x + width, y2 = y + height;
			// Rejects rectangles wholly outside the bitmap; x2 and y2 keep the unclipped far edges
			// for the right and bottom trims below.
			if (x >= bmp.width || x2 <= 0 || y >= bmp.height || y2 <= 0)
				return;

			// Clips the left edge, e.g. x = -5, width = 20 becomes x = 0, width = 15.
			if (x < 0) {
				width -= -x;
				x = 0;
			}
			if (y < 0) {
				height -= -y;
				y = 0;
			}
			if (x2 > bmp.width)
				width -= (x2 - bmp.width);
			if (y2 > bmp.height)
				height -= (y2 - bmp.height);
			int data[] = bmp.pixelBuffer;
			// Row-major index of the clipped top-left pixel; each row then advances by bmp.width.
			int offset = bmp.pixelOffset + y * bmp.width + x;

			// with color-blending
			for (x2 = 0; x2 < height; x2++) {
				for (y2 = 0; y2 < width; y2++) {
					data[offset + y2] = Color.modulate(data[offset + y2],
							color, alphaPermillage);
				}
				offset += bmp.width;
			}
		}
	}

	public static void drawImage(Scene scene, Bitmap img, int x, int y,
			int scaleW, int scaleH, float scaleU, float scaleV) {
		Bitmap bmp = renderPipeline.scene.getBitmap();
		// Images with alpha always blend at the target size; opaque ones are copied only when no
		// scaling is needed.
		if (img.hasAlphaChannel) {
			img.blendToBitmap(bmp, 0, scene.x + x, scene.y + y, scaleW,
					scaleH); // blended drawing
		} else if (img.width == scaleW && img.height == scaleH) {
			img.copyToBitmap(bmp, scene.x + x, scene.y + y);
		} else {
			img.scaleToBitmap(bmp, scene.x + x, scene.y + y, scaleW, scaleH);
		}
	}

	public static void drawRect(Scene scene, int x, int y, int width,
			int height, int color, int alphaPermillage) {
		drawModulatedRect(scene, x, y, width, height, color, alphaPermillage,
				false);
	}

	public static void fillRect(Scene scene, int x, int y, int width,
			int height, int color, int alphaPermillage) {
		drawModulatedRect(scene, x, y, width, height, color, alphaPermillage,
				true);
	}
}
