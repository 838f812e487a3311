package com.dorrenix.minifc.miniawt.gdi;

import android.graphics.BitmapFactory;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Glyphs cut from an image holding columns x rows equal cells, in character order from startCode.
 * A proportional font advances each glyph by its drawn width plus one pixel; a monospace one by
 * the cell width. Transparent pixels of the image stay transparent.
 */
public class BitmapFont {
	private Bitmap bitmap;
	private int columns, rows;
	/**
	 * 0 none, 1 to upper case, 2 to lower case.
	 */
	private int caseConversion;
	private int startCode;
	/**
	 * 0 opaque .. 255 invisible.
	 */
	private int transparency;
	private boolean monospace;
	private int cellWidth, cellHeight;
	private int[] glyphWidths;

	public BitmapFont(String docBase, String bitmapFile, int columns, int rows, int caseConversion, int startCode, int transparency, boolean monospace) {
		String name = StringUtil.makeFullResourceName(docBase, bitmapFile);
		InputStream is = Application.getResourceAsStream(name);
		if (is == null) {
			Application.resourceNotFoundException(name);
		}
		try {
			bitmap = new Bitmap(BitmapFactory.decodeStream(is));
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.columns = columns;
		this.rows = rows;
		this.caseConversion = caseConversion;
		this.startCode = startCode;
		this.transparency = transparency;
		this.monospace = monospace;
		measure();
	}

	/**
	 * Cell sizes, and each glyph's width up to its last column with a visible pixel; an empty
	 * glyph (the space) is half a cell wide.
	 */
	private void measure() {
		cellWidth = bitmap.width / columns;
		cellHeight = bitmap.height / rows;
		glyphWidths = new int[columns * rows];
		for (int i = 0; i < glyphWidths.length; i++) {
			int x0 = i % columns * cellWidth, y0 = i / columns * cellHeight;
			int w = 0;
			for (int x = cellWidth - 1; x >= 0 && w == 0; x--) {
				for (int y = 0; y < cellHeight; y++) {
					if (bitmap.pixelBuffer[(y0 + y) * bitmap.width + x0 + x] >>> 24 != 0) {
						w = x + 1;
						break;
					}
				}
			}
			glyphWidths[i] = w == 0 ? cellWidth >> 1 : w;
		}
	}

	/**
	 * Scales the glyphs by a 16.16 factor.
	 */
	public void resize(int scaling) {
		int w = bitmap.width * scaling >> 16, h = bitmap.height * scaling >> 16;
		bitmap = new Bitmap(android.graphics.Bitmap.createScaledBitmap(bitmap.image._androidBitmap, w, h, true));
		measure();
	}

	public int getHeight() {
		return cellHeight;
	}

	private int glyph(char c) {
		if (caseConversion == 1) {
			c = Character.toUpperCase(c);
		} else if (caseConversion == 2) {
			c = Character.toLowerCase(c);
		}
		int index = c - startCode;
		return index >= 0 && index < glyphWidths.length ? index : -1;
	}

	private int advance(int glyph) {
		return monospace ? cellWidth : glyphWidths[glyph] + 1;
	}

	private int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			int glyph = glyph(s.charAt(i));
			if (glyph >= 0) {
				w += advance(glyph);
			}
		}
		return w;
	}

	/**
	 * One line at the top of the box (x, y) of width w, aligned 0 left, 1 centre, 2 right.
	 * Characters outside the font are skipped.
	 */
	public void drawString(Graphics g, String s, int x, int y, int w, int alignment) {
		if (alignment == 1) {
			x += w - stringWidth(s) >> 1;
		} else if (alignment == 2) {
			x += w - stringWidth(s);
		}
		for (int i = 0; i < s.length(); i++) {
			int glyph = glyph(s.charAt(i));
			if (glyph >= 0) {
				bitmap._drawToGraphics(g, glyph % columns * cellWidth, glyph / columns * cellHeight, cellWidth, cellHeight
						, x, y, cellWidth, cellHeight, 255 - transparency, false);
				x += advance(glyph);
			}
		}
	}

	public void destruct() {
		bitmap.destruct();
	}
}
