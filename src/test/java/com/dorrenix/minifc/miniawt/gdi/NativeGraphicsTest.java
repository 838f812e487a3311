package com.dorrenix.minifc.miniawt.gdi;

import static org.junit.Assert.assertEquals;

import com.dorrenix.stubs.HostTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class NativeGraphicsTest {
	/** Words wrap at the box's width, '\n' breaks, and lines past the box's height are left out. */
	@Test
	public void textWrapsInsideTheBox() {
		final List<String> lines = new ArrayList<String>();
		Graphics g = new Graphics(null) {
			public void drawString(String s, int x, int y, int anchor) {
				lines.add(s);
			}
		};
		int w = g.getFont().stringWidth("aaa aaa"), h = g.getFont().getHeight();

		NativeGraphics.drawFormattedText(g, 8, 8, w, 4 * h, "aaa aaa aaa\n\naaa aaa aaa aaa", 0);

		assertEquals("[aaa aaa, aaa, , aaa aaa]", lines.toString());
	}
}
