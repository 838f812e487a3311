/*
 * Serves MIDP drawing calls by drawing on the bound Android canvas through one shared Paint. Each
 * drawing method brackets its work with begin() and end(): begin saves the canvas and applies the
 * stored clip, and end restores it, so no clip stays on the canvas between calls. Coordinates get
 * the running translation added first, and outlines and lines are also shifted by half a pixel.
 * Text is drawn with the font's own Paint, which copies the shared Paint's colour on each call.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.RectF;

/**
 * MIDP drawing onto the Android canvas bound by setCanvas(). Translation and clip are kept here,
 * not in the canvas, so they survive a change of canvas; the clip is in absolute coordinates. Every
 * drawing method does nothing while no canvas is bound.
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;

	private android.graphics.Canvas canvas;
	private Paint paint = new Paint();
	private Font font;
	private int translateX, translateY;
	private int clipX, clipY, clipW, clipH;
	private boolean clipped;

	public Graphics(android.graphics.Canvas c) {
		canvas = c;
		// Android draws with the alpha byte, so the default colour is opaque black, not 0.
		paint.setColor(0xFF000000);
	}

	void setCanvas(android.graphics.Canvas c) {
		canvas = c;
	}

	/** The bound Android canvas, or null; callers add getTranslateX/Y themselves. */
	public android.graphics.Canvas getAndroidCanvas() {
		return canvas;
	}

	public void setColor(int rgb) {
		// MIDP colours have no alpha, so the top byte is forced to FF; 0x00FF00 becomes
		// 0xFF00FF00, where an unchanged value would draw fully transparent.
		paint.setColor(0xFF000000 | rgb);
	}

	public void setColor(int r, int g, int b) {
		// Each channel is masked to 8 bits before packing as 0xRRGGBB, so 256 wraps to 0.
		setColor((r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
	}

	public void setFont(Font f) {
		font = f;
	}

	public Font getFont() {
		if (font == null)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		return font;
	}

	public void translate(int dx, int dy) {
		// Translation adds up over calls and does not move the stored clip.
		translateX += dx;
		translateY += dy;
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	public void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		// Nothing in this class sets clipped back to false, so every later draw is clipped.
		clipped = true;
	}

	private boolean begin() {
		if (canvas == null)
			return false;
		if (clipped) {
			// clipRect only narrows the canvas clip, so the save is needed for end() to undo it;
			// without it each draw would intersect with the clips of all earlier draws.
			canvas.save();
			canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
		}
		return true;
	}

	private void end() {
		// Restores only when begin saved, keeping save and restore in pairs.
		if (clipped)
			canvas.restore();
	}

	public void fillRect(int x, int y, int w, int h) {
		if (begin()) {
			paint.setStyle(Paint.Style.FILL);
			x += translateX;
			y += translateY;
			canvas.drawRect(x, y, x + w, y + h, paint);
			end();
		}
	}

	public void drawRect(int x, int y, int w, int h) {
		if (begin()) {
			paint.setStyle(Paint.Style.STROKE);
			// The half pixel puts a one-pixel stroke on pixel centres; x = 10 strokes at 10.5,
			// which covers column 10 exactly rather than blending into columns 9 and 10.
			float l = x + translateX + 0.5f, t = y + translateY + 0.5f;
			canvas.drawRect(l, t, l + w, t + h, paint);
			end();
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (begin()) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(x1 + translateX + 0.5f, y1 + translateY + 0.5f
					, x2 + translateX + 0.5f, y2 + translateY + 0.5f, paint);
			end();
		}
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		if (begin()) {
			paint.setStyle(Paint.Style.STROKE);
			float l = x + translateX + 0.5f, t = y + translateY + 0.5f;
			// MIDP gives the arc sizes as diameters and Android takes radii, so both are halved.
			canvas.drawRoundRect(new RectF(l, t, l + w, t + h), arcW / 2f, arcH / 2f, paint);
			end();
		}
	}

	/** MIDP angles run counter-clockwise from 3 o'clock, Android's clockwise. */
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		if (begin()) {
			paint.setStyle(Paint.Style.STROKE);
			float l = x + translateX + 0.5f, t = y + translateY + 0.5f;
			// Both angles are negated to flip direction: start 90 with arc 180 runs from the top
			// over the left side in both systems, as -90 and -180 for Android.
			canvas.drawArc(new RectF(l, t, l + w, t + h), -startAngle, -arcAngle, false, paint);
			end();
		}
	}

	public void drawString(String s, int x, int y, int anchor) {
		drawText(s.toCharArray(), 0, s.length(), x, y, anchor);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		drawText(data, offset, length, x, y, anchor);
	}

	private void drawText(char[] data, int offset, int length, int x, int y, int anchor) {
		if (begin()) {
			Font f = getFont();
			Paint p = f.paint();
			// The font's Paint is separate from the shape Paint, so the current colour is copied
			// on each draw.
			p.setColor(paint.getColor());
			// RIGHT moves the text left by its full width and HCENTER by half (41 px wide moves by
			// 20). Without either bit, the text starts at x.
			if ((anchor & RIGHT) != 0)
				x -= f.charsWidth(data, offset, length);
			else if ((anchor & HCENTER) != 0)
				x -= f.charsWidth(data, offset, length) >> 1;
			Paint.FontMetricsInt m = p.getFontMetricsInt();
			// Android places text by its baseline. BOTTOM lifts it by the descent. Any other
			// anchor is taken as top: ascent is negative, so subtracting it moves the baseline
			// down below y.
			if ((anchor & BOTTOM) != 0)
				y -= m.descent;
			else
				y -= m.ascent;
			// Translation is added only after the anchor shift, which works in untranslated
			// coordinates.
			canvas.drawText(data, offset, length, x + translateX, y + translateY, p);
			end();
		}
	}

	@SuppressWarnings("deprecation")
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		if (begin()) {
			// This int-array overload of drawBitmap is deprecated in Android, hence the
			// suppression; with processAlpha false the alpha bytes are ignored.
			canvas.drawBitmap(rgbData, offset, scanlength, x + translateX, y + translateY, width, height, processAlpha, null);
			end();
		}
	}
}
