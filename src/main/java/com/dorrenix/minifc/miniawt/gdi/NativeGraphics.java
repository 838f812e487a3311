package com.dorrenix.minifc.miniawt.gdi;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class NativeGraphics {
	/**
	 * Draws the text word-wrapped inside the box, in the colour and font already set on g. '\n'
	 * starts a new line; a word wider than the box is cut. flags: 0 left, 1 centre, 2 right. Lines
	 * that would pass the bottom of the box are not drawn.
	 */
	public static void drawFormattedText(Graphics g, int x, int y, int w, int h, String text, int flags) {
		Font font = g.getFont();
		int lineHeight = font.getHeight();
		int anchor = Graphics.TOP | (flags == 1 ? Graphics.HCENTER : flags == 2 ? Graphics.RIGHT : Graphics.LEFT);
		int lineX = flags == 1 ? x + (w >> 1) : flags == 2 ? x + w : x;
		int lineY = y;
		int n = text.length();
		int start = 0;
		while (start <= n) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = n;
			// one paragraph, at least one line even when empty
			int p = start;
			do {
				if (lineY + lineHeight > y + h)
					return;
				int q = lineEnd(font, text, p, end, w);
				g.drawString(text.substring(p, q), lineX, lineY, anchor);
				lineY += lineHeight;
				p = q;
				while (p < end && text.charAt(p) == ' ')
					p++;
			} while (p < end);
			start = end + 1;
		}
	}

	/**
	 * The end of the longest run from p that fits in w, broken after a word where one fits, and
	 * never shorter than one character.
	 */
	private static int lineEnd(Font font, String text, int p, int end, int w) {
		if (font.stringWidth(text.substring(p, end)) <= w)
			return end;
		int fit = p + 1;
		while (fit < end && font.stringWidth(text.substring(p, fit + 1)) <= w)
			fit++;
		int space = text.lastIndexOf(' ', fit);
		if (space > p && fit < end && text.charAt(fit) != ' ')
			return space;
		return fit;
	}
}
