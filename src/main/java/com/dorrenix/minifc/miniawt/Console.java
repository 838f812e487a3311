/*
 * Keeps an on-screen debug overlay. println adds text to a fixed set of line buffers that scroll
 * up when full, then asks the desktop to repaint. render, called during the desktop's paint, draws
 * those lines, per-heap monitors, a scrolling used-memory graph and a total-heap label. All state
 * is static, so every instance shares it; initialize must run before the first open, because open
 * sizes the line array from the recorded height.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;
import com.dorrenix.minifc.ministl.XBufHeap;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Console {
	private static boolean enabled;
	private static int width;
	private static int height;
	private static long lastFrameTime;
	private static int lastGraphY;
	private static int graphX;
	private static int lineIndex;
	private static int lineCount;
	private static StrBuf[] lines;
	private static StrBuf valueBuffer;

	private static void resetGraph() {
		lastFrameTime = System.currentTimeMillis();
		graphX = 0;
	}

	public static void println(String s) {
		if (enabled) {
			// Each newline-separated part is printed instead through a recursive call.
			if (s.indexOf('\n') != -1) {
				StrBuf[] parts = StringUtil.split(StrBuf.newInstance(s),
						'\n');
				for (int i = 0; i < parts.length; i++)
					if (parts[i] != null)
						println(parts[i].toString());
				return;
			}
			// When full, each line moves up one slot and the oldest is dropped: with 3 lines full,
			// lineIndex goes from 3 to 2, lines[2] receives s, and lineIndex returns to 3.
			if (lineIndex == lineCount) {
				lines[0].clear();
				for (int i = 1; i < lineCount; i++) {
					lines[i - 1].set(lines[i]);
				}
				lineIndex--;
			}
			lines[lineIndex].set(s);
			lineIndex++;

			Application.desktop.refresh(true);
		}
	}

	public void close() {
		enabled = false;
	}

	public void initialize() {
		width = Desktop.width;
		height = Desktop.height;
	}

	public boolean isOpen() {
		return enabled;
	}

	public void open() {
		enabled = true;

		if (lines == null) {
			// Only the first open builds the array, with one row per font height that fits, e.g.
			// 320 / 16 = 20 lines.
			lineCount = height / Desktop.font.getHeight();
			lines = new StrBuf[lineCount];
			for (int i = 0; i < lineCount; i++)
				lines[i] = StrBuf.newInstance();
		}

		resetGraph();
	}

	public void render() {
		if (!enabled)
			return;

		Graphics g = Application.desktop.graphicBuffer.graphics;
		Font font = Desktop.font;
		g.setFont(font);
		int fontHeight = font.getHeight();
		if (valueBuffer == null)
			valueBuffer = StrBuf.newInstance(20 + 13);
		// list
		int color = 0x00ff00;
		g.setColor(color);
		int startY = 0;
		for (int i = 0; i < lineCount; i++) {
			StrBuf s = lines[i];
			int len = s.length();
			if (len != 0) {
				g.drawChars(((char[]) s.getBuffer()), s.getBufferOffset(), len,
						0, startY, Graphics.LEFT | Graphics.TOP);
			}
			startY += fontHeight;
		}

		// xbuf
		for (int i = 0; i < 5; i++) {
			XBufHeap heap = Application.heaps[i];
			if (heap != null) {
				// Each heap's monitor sits 16 pixels lower per type value, with its label drawn 14
				// pixels above it.
				int yOffset = 0x10 * (heap.type + 1);
				heap.renderMonitor(g, 0, yOffset);
				valueBuffer.valueOf(heap.capacity << XBufHeap.bitMove[i] >> 10);
				valueBuffer.append("k ");
				valueBuffer.append(XBufHeap.strType[i]);
				g.drawChars(((char[]) valueBuffer.getBuffer()),
						valueBuffer.getBufferOffset(), valueBuffer.length(), 2,
						yOffset - 14, Graphics.LEFT | Graphics.TOP);
			}
		}

		// memory
		Runtime r = Runtime.getRuntime();
		g.setColor(color);
		int total = (int) (r.totalMemory() >> 10);
		int used = total - (int) (r.freeMemory() >> 10);
		long thisTime = System.currentTimeMillis();
		int deltaTime = (int) (thisTime - lastFrameTime);
		lastFrameTime = thisTime;
		// The graph advances one pixel per 16 ms elapsed, and at least one pixel per frame.
		int deltaX = deltaTime >> 4;
		if (deltaX <= 0)
			deltaX = 1;

		// Usage maps to at most 15/16 of the height: with height 320, used 2048k and total 4096k,
		// curY = 300 * 2048 / 4096 = 150.
		int curY = (height * 15 >> 4) * used / total;

		// Right after a reset the segment starts at the current value, so no line is drawn from
		// the previous sweep's last point.
		if (graphX == 0)
			lastGraphY = curY;

		graphX += deltaX;

		g.drawLine(graphX - deltaX, height - lastGraphY, graphX,
				height - curY);

		valueBuffer.valueOf(used);
		valueBuffer.append("k");
		g.drawChars(((char[]) valueBuffer.getBuffer()),
				valueBuffer.getBufferOffset(), valueBuffer.length(),
				graphX, height - curY - 2, Graphics.LEFT
						| Graphics.BOTTOM);

		lastGraphY = curY;
		if (graphX > width)
			resetGraph();

		valueBuffer.valueOf(total);
		valueBuffer.append("k Heap");
		int strWidth = font.charsWidth(((char[]) valueBuffer.getBuffer()),
				valueBuffer.getBufferOffset(), valueBuffer.length());
		// The total label is right-aligned 5 pixels from the edge over a black box, so the graph
		// does not show through it.
		int tx = width - 5;
		g.setColor(0);
		g.fillRect(tx - strWidth, 1, strWidth, fontHeight);
		g.setColor(0x00ff00);
		g.drawChars(((char[]) valueBuffer.getBuffer()),
				valueBuffer.getBufferOffset(), valueBuffer.length(), tx
						- strWidth, 1, Graphics.LEFT | Graphics.TOP);
	}
}
