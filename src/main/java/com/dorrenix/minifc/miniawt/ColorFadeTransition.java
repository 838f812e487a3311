/*
 * Fades the desktop toward one color through a BitmapFilter whose percent starts at zero and is
 * driven by DesktopTransition. A bitmap with a pixel array is blended in place pixel by pixel.
 * Otherwise a 64x64 alpha tile, filled with the color and percent as alpha, is tiled over the
 * bitmap's graphics. preTransit creates that tile and postTransit destroys it, so they must
 * bracket filtering.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.MathUtil;

public class ColorFadeTransition extends DesktopTransition {
	private class ColorFadeFilter extends BitmapFilter {
		private int color;

		public ColorFadeFilter(int color, int percent) {
			this.color = color;
			this.percent = percent;
		}

		public void filter() {
			if (bitmap != null && percent != 0) {
				if (bitmap.pixelBuffer == null) {
					MathUtil.clearBuffer(fadeBitmap.pixelBuffer,
							fadeBitmap.pixelOffset, fadeBitmap.pixelNum, color
									| (percent << 24));
					fadeBitmap.tileToGraphics(bitmap.graphics, 0, 0,
							bitmap.width, bitmap.height);
				} else {
					int w = bitmap.width;
					int h = bitmap.height;
					int[] buffer = bitmap.pixelBuffer;
					int os = bitmap.pixelOffset;
					for (int y = 0; y < h; y++) {
						int idx = os;
						for (int x = 0; x < w; x++) {
							int pixel = buffer[idx];
							buffer[idx] = Color.modulate(color, pixel, percent);
							idx++;
						}
						// Rows advance by width, so the pixel buffer is read as contiguous rows
						// with no padding.
						os += w;
					}
				}
			}
		}
	}

	private Bitmap fadeBitmap;

	public void postTransit() {
		if (_bitmapFilter.bitmap.pixelBuffer == null) {
			fadeBitmap.destruct();
			fadeBitmap = null;
		}
	}

	public void preTransit() {
		if (_bitmapFilter.bitmap.pixelBuffer == null) {
			fadeBitmap = new Bitmap(64, 64, true);
			fadeBitmap.hasAlphaChannel = true;
		}
	}

	public ColorFadeTransition(float duration, int effectIntensity, int color) {
		super(duration, effectIntensity);
		_bitmapFilter = new ColorFadeFilter(color, 0);
	}
}
