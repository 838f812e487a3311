/*
 * Hosts the window stack on the device canvas and maps a virtual screen onto the real display with
 * 16.16 fixed-point scaling and centred borders. Input callbacks become events on the application
 * queue; the dispatch methods then route them to the focused window. A paint draws the background,
 * then the windows, the virtual pad, the filters and the console, and finally blackens the
 * borders. updateLayout sets ready and the buffer bitmap, and both gate painting and input.
 * refresh merges repaint requests through paintPending and repaintQueued.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;
import com.dorrenix.minifc.miniawt.gdi.NativeGraphics;
import com.dorrenix.minifc.ministl.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Desktop extends Canvas {

	public static final int IMPERFECT_MAPPING_BY_PADDING  = 0;
	public static final int IMPERFECT_MAPPING_BY_BLEEDING = 1;

	public static boolean hasDoubleBuffer;

	public static int width;
	public static int height;
	/**
	 * Fixed-point factor from virtual to desktop pixels, where 0x10000 means 1.0.
	 */
	public static int scaling;
	public static int x;
	public static int y;
	public static int imperfectMappingMode = 0;

	public static Font font = Font
			.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Window singleWindowBeingUpdated;

	public static final int BACKGROUND_BITMAP_FILLING_FIT         = 0;
	public static final int BACKGROUND_BITMAP_FILLING_TILE        = 1;
	/**
	 * The value 0xffffffff means no background fill when no bitmap is set.
	 */
	public int              bkgColor                              = 0xffffffff;
	public Bitmap           bkgBitmap;
	public int              bkgBitmapFillMode                     = BACKGROUND_BITMAP_FILLING_FIT;

	public ArrayList        windows                               = new ArrayList(
			4,
			50,
			"Desktop.windows");
	public Window           focusedWindow                         = null;
	public Bitmap           graphicBuffer;
	boolean                 ready;
	private ArrayList       filters                               = new ArrayList(
			4,
			50,
			"Desktop.filters");
	private boolean         paintPending;
	private boolean         repaintQueued;
	private boolean         paintAll;

	public Desktop() {
		virtualPad = null;
	}

	/**
	 * Heights up to 27 pixels short of 320 (at width 240) or 240 (at width 320) are rounded up to
	 * full size, e.g. 240x300 becomes 240x320; the unadjusted size stays in realWidth and
	 * realHeight.
	 */
	static void setRealSize(int nw, int nh) {
		Application.realWidth  = nw;
		Application.realHeight = nh;
		if (nw == 240 && nh < 320 && nh > 320 - 28) {
			nh = 320;
		} else if (nw == 320 && nh < 240 && nh > 240 - 28) {
			nh = 240;
		}
		Application.width  = nw;
		Application.height = nh;
		RealDevice.screenWidth  = nw;
		RealDevice.screenHeight = nh;
	}

	private void paintDesktop(Graphics g) {
		if (!ready) {
			return;
		}
		// While restarting, only a pause notice is drawn; the black square of the larger side
		// covers the screen in either orientation.
		if (Application.restarting) {
			int w = width;
			int h = height;
			int m = Math.min(w, h);
			int M = Math.max(w, h);
			g.setColor(0x000000);
			g.fillRect(0, 0, M, M);
			g.setColor(0xFFFFFF);
			g.setFont(font);
			NativeGraphics
					.drawFormattedText(g, 8, 8, m - 16, 150,
							"APPLICATION PAUSED\n\nThis application does not support dynamic screen orientation switching. Please switch the screen orientation back to continue the application.",
							0);
			return;
		}
		boolean paintAll = this.paintAll;
		// The buffer takes this frame's Graphics, so getGraphics and the console draw into the
		// same target.
		this.graphicBuffer.graphics = g;
		// Drawing happens in desktop coordinates inside the centred area; the offset is undone
		// before the borders are filled.
		g.translate(x, y);
		// paint desktop background
		if (bkgBitmap != null) {
			if (bkgBitmapFillMode == BACKGROUND_BITMAP_FILLING_FIT) {
				bkgBitmap.scaleToGraphics(g, 0, 0, width, height);
			} else {
				if (RealDevice.osSubtype == 9) {
					g.drawRect(0, 0, width, height);
				}
				bkgBitmap.tileToGraphics(g, 0, 0, width, height);
			}
		} else if (bkgColor != 0xffffffff) {
			g.setColor(bkgColor);
			g.fillRect(0, 0, width, height);
		}
		// paint windows
		Window windowBeingUpdated = singleWindowBeingUpdated;
		int startIndex = 0;
		// When one window is being updated, windows below it in the list are skipped, and later
		// windows are repainted only if they overlap it.
		if (windowBeingUpdated != null) {
			startIndex = windowIndex(windowBeingUpdated);
		}
		int size = windows.size;
		for (int i = startIndex; i < size; i++) {
			Window w = (Window) windows.elementAt(i);
			if (!w.visible) {
				continue;
			}
			if (windowBeingUpdated != null && i != startIndex) {
				int x1 = w.x;
				int x2 = x1 + w.width;
				int y1 = w.y;
				int y2 = y1 + w.height;
				int x3 = windowBeingUpdated.x;
				int x4 = x3 + windowBeingUpdated.width;
				int y3 = windowBeingUpdated.y;
				int y4 = y3 + windowBeingUpdated.height;
				// Rectangles are half-open, so windows that only touch count as apart: a window
				// ending at x 100 and one starting at x 100 do not overlap.
				int disjointed = x1 >= x4 ? 1 : x3 >= x2 ? 1 : y1 >= y4 ? 1
						: y3 >= y2 ? 1 : 0;
				if (disjointed != 0) {
					continue;
				}
			}
			// A full paint happens when paintAll is set, when the app is paused in the
			// background, or when the window is not rendering. Otherwise the window only animates.
			// onPaint follows either way.
			if (paintAll || Application._pausedInBackground
					|| !w._isRendering) {
				w.paint();
			} else {
				w.animate();
			}
			w.onPaint();
		}
		// The virtual pad is drawn here only when the canvas is double buffered.
		if (hasDoubleBuffer) {
			VirtualTPad pad = this.virtualPad;
			if (pad != null && pad.visible) {
				pad._paint();
			}
		}

		// apply filters
		for (int i = 0, n = filters.size; i < n; i++) {
			BitmapFilter f = (BitmapFilter) filters.elementAt(i);
			f.preFilter();
			f.filter();
			f.postFilter();
		}

		// console
		Application.console.render();

		// fill real screen borders
		g.translate(-x, -y);
		g.setColor(0);
		int dx = x;
		int dy = y;
		int w = width;
		int h = height;
		int rw = Application.width;
		int rh = Application.height;
		// Bars cover whichever axis is short and reach one pixel into the desktop edge: with rh
		// 320, h 300 and dy 10, the top bar is 10 high and the bottom bar starts at 309 with
		// height 11.
		if (h < rh) {
			g.fillRect(0, 0, rw, dy);
			g.fillRect(0, dy + h - 1, rw, rh - (dy + h) + 1);
		} else if (w < rw) {
			g.fillRect(0, 0, dx, rh);
			g.fillRect(dx + w - 1, 0, rw - (dx + w) + 1, rh);
		}
	}

	public static float desktopToVirtual(float f) {
		// Divides by the factor, so with scaling 0x18000 (1.5) a desktop length of 150 becomes 100
		// virtual units.
		return scaling == 0x10000 ? f : 0x10000 * f / scaling;
	}

	public static int desktopToVirtual(int i) {
		return scaling == 0x10000 ? i : (i << 16) / scaling;
	}

	public static float virtualToDesktop(float f) {
		return scaling == 0x10000 ? f : scaling * f / 0x10000;
	}

	public static int virtualToDesktop(int i) {
		// Adds 0x8000 so the result is rounded, not truncated: at scaling 1.5, 101 gives 151.5 and
		// rounds to 152.
		return scaling == 0x10000 ? i : (scaling * i + 0x8000) >> 16;
	}

	final int windowIndex(Window window) {
		return windows.indexOf(window);
	}

	final Window getWindowAt(int index) {
		return (Window) windows.elementAt(index);
	}

	/**
	 * There are three cases. Equal sizes give a 1.0 scale; equal aspect ratios, compared as 16.16
	 * ratios, give a uniform stretch; any other pair fits one axis and centres the other. Padding
	 * fits the axis that leaves borders, and bleeding swaps the choice so the other axis overflows
	 * with a negative offset. For example, virtual 240x320 on 480x800 gives aspects 49152 and
	 * 39321, so the width fits: scaling 2.0, height 640, y = 80.
	 */
	final void updateLayout() {

		int vw = VirtualDevice.screenWidth;
		int vh = VirtualDevice.screenHeight;
		boolean widthFit;
		boolean heightFit;

		if (vw == Application.width && vh == Application.height) {
			scaling = 0x10000;
			width   = Application.width;
			height  = Application.height;
			x       = 0;
			y       = 0;
		} else {
			int rVirtualAspect = (vw << 16) / vh;
			int rDisplayAspect = (Application.width << 16) / Application.height;
			if (rDisplayAspect == rVirtualAspect) {
				scaling = (Application.width << 16) / vw;
				width   = Application.width;
				height  = Application.height;
				x       = 0;
				y       = 0;
			} else {
				if (rDisplayAspect > rVirtualAspect) {
					widthFit  = false;
					heightFit = true;
				} else {
					widthFit  = true;
					heightFit = false;
				}
				if (imperfectMappingMode == IMPERFECT_MAPPING_BY_BLEEDING) {
					widthFit  = !widthFit;
					heightFit = !heightFit;
				}
				if (heightFit) {
					scaling = (Application.height << 16) / vh;
					width   = virtualToDesktop(vw);
					height  = Application.height;
					x       = (Application.width - width) >> 1;
					y       = 0;
				} else {
					scaling = (Application.width << 16) / vw;
					width   = Application.width;
					height  = virtualToDesktop(vh);
					x       = 0;
					y       = (Application.height - height) >> 1;
				}
			}
		}
		hasDoubleBuffer = isDoubleBuffered();

		// A new bitmap without pixels is made on each call; its graphics are supplied by the paint
		// or showNotify2.
		graphicBuffer          = new Bitmap();
		graphicBuffer.pixelBuffer   = null;
		graphicBuffer.width    = width;
		graphicBuffer.height   = height;
		graphicBuffer.pixelNum = width * height;
		graphicBuffer.bitsPerPixel = 32;

		float[] sizes = { // font size map
				14, 12, 16 };
		for (int i = 0; i < 3; i++) {
			// The three base font sizes are scaled to desktop pixels so text keeps its virtual
			// size.
			Font._textSize[i] = virtualToDesktop(sizes[i]);
		}
		ready = true;
	}

	/**
	 * Coordinates become relative to the desktop area, and the pad gets the first chance to
	 * consume them. Default procedures receive window-relative coordinates, while the listener
	 * gets desktop-relative x and y. focusedWindow is read again before each call, so a change
	 * made by one handler is seen by the next.
	 */
	final void dispatchMouse(int type, int x, int y) {
		x = x - this.x;
		y = y - this.y;
		if (x < 0 || x > width || y < 0 || y > height) {
			return;
		}
		VirtualTPad pad = virtualPad;
		if (pad != null && pad.visible && pad.handlePointer(type, x, y)) {
			return;
		}
		if (focusedWindow == null || !focusedWindow.visible || !focusedWindow.userInputEnabled) {
			return;
		}
		int wx = x - focusedWindow.x;
		int wy = y - focusedWindow.y;
		if (wx < 0 || wx >= focusedWindow.width || wy < 0
				|| wy >= focusedWindow.height) {
			return;
		}
		focusedWindow.defaultMouseProcBeforeEventListener(type, wx, wy);
		if (focusedWindow != null && focusedWindow.pMouseListener != null) {
			focusedWindow.pMouseListener.handleMouseEvent(focusedWindow,
					type, 0, x, y);
		}
		if (focusedWindow != null) {
			focusedWindow.defaultMouseProcAfterEventListener(type, wx, wy);
		}
	}

	final void dispatchActivation(boolean activate) {
		for (int i = 0, n = windows.size; i < n; i++) {
			Window window = (Window) windows.elementAt(i);
			window.defaultActivationProc(activate);
		}
	}

	public final void addFilter(BitmapFilter filter) {
		filter.setTargetBitmap(graphicBuffer);
		filters.addElement(filter);

	}

	public final void addWindow(Window window) {
		addWindow(window, "");
	}

	public final void addWindow(Window window, String name) {
		if (windows.contains(window))
			return;
		window.name.set(name);
		windows.addElement(window);
		window.defaultCreateProc();
		window.onCreate();
	}

	final void dispatchKey(int keyStatus, int keyCode) {
		if (focusedWindow == null || !focusedWindow.visible || !focusedWindow.userInputEnabled) {
			return;
		}

		focusedWindow.defaultKeyboardProc(keyStatus, keyCode);
		if (focusedWindow != null && focusedWindow.pKeyboardListener != null) {
			focusedWindow.pKeyboardListener.handleKeyboardEvent(focusedWindow,
					keyStatus, keyCode);
		}
	}

	final boolean hasRenderingWindow() {
		for (int i = 0, n = windows.size; i < n; i++) {
			Window window = (Window) windows.elementAt(i);
			if (window != null && window.visible && window.isRendering()) {
				return true;
			}
		}
		return false;
	}

	final void dispatchAccelerometer(int x, int y) {
		if (focusedWindow == null || !focusedWindow.visible || !focusedWindow.userInputEnabled) {
			return;
		}
		focusedWindow.defaultAccelerometerProc(x, y, 0);
		if (focusedWindow.pAccelerometerListener != null) {
			focusedWindow.pAccelerometerListener.handleAccelerometerEvent(
					focusedWindow, x, y, 0);
		}
	}

	public final void enableDoubleBuffer() {
	}

	@Override
	protected final void fakePaint() {
		paintPending = false;
	}

	public final Bitmap getBuffer() {
		return graphicBuffer;
	}

	public final Graphics getDirectGraphics() {
		return getGraphics();
	}

	public final Window getFocusedWindow() {
		return focusedWindow;
	}

	public final Graphics getGraphics() {
		return graphicBuffer.graphics;
	}

	private VirtualTPad virtualPad;

	public final VirtualTPad getVirtualTPad() {
		return virtualPad;
	}

	public final Window getWindow(String name) {
		Window w;
		for (int i = 0, n = windows.size; i < n; i++) {
			w = (Window) windows.elementAt(i);
			if (w.name.equals(name)) {
				return w;
			}
		}
		return null;
	}

	public final ArrayList getWindows() {
		return windows;
	}

	@Override
	public final void hideNotify() {
	}

	public final void initVirtualTPad(int normalColor, int pressedColor) {
		initVirtualTPad(normalColor, pressedColor, 0, 0, VirtualTPad.BUTTON_ALL, VirtualTPad.BY_ORIENTATION);
	}

	public final void initVirtualTPad(int normalColor, int pressedColor, int offsetX, int offsetY) {
		initVirtualTPad(normalColor, pressedColor, offsetX, offsetY, VirtualTPad.BUTTON_ALL, VirtualTPad.BY_ORIENTATION);
	}

	public final void initVirtualTPad(int normalColor, int pressedColor, int offsetX,
			int offsetY, int buttonsMask) {
		initVirtualTPad(normalColor, pressedColor, offsetX, offsetY, buttonsMask, VirtualTPad.BY_ORIENTATION);
	}

	/**
	 * This does nothing until the buffer has graphics, and it keeps any existing pad, so later
	 * calls' colours and layout are ignored.
	 */
	public final void initVirtualTPad(int normalColor, int pressedColor, int offsetX,
			int offsetY, int buttonsMask, int layout) {
		if (null == this.getGraphics()) {
			// The graphic buffer has not been initialized, thus the virtual TPad must
			// not be initialized.
		} else if (null == virtualPad) {
			virtualPad = new VirtualTPad(normalColor, pressedColor, offsetX, offsetY, buttonsMask, layout);
			virtualPad.setVisible(true);
		}
	}

	@Override
	protected final void keyPressed(int key) {
		if (ready) {
			if (Application.restarting) {
				return;
			}
			// Key events are event type 1 carrying the key code; they are dropped before ready and
			// while restarting.
			Application.eventQueue.postEvent(EventQueue.createEvent(1, Window.KEY_PRESSED, key));
		}
	}

	@Override
	protected final void keyReleased(int key) {
		if (ready) {
			if (Application.restarting) {
				return;
			}
			Application.eventQueue.postEvent(EventQueue.createEvent(1, Window.KEY_RELEASED, key));
		}
	}

	@Override
	protected final void paint(Graphics g) {
		paintDesktop(g);
		paintPending = false;
		if (repaintQueued) {
			repaintQueued = false;
			paintDesktop(g);
		}
	}

	public final void paintToGraphics(Graphics g) {
		paintDesktop(g);
	}

	@Override
	protected final void pointerDragged(int x, int y) {
		if (ready) {
			if (Application.restarting) {
				return;
			}
			// Pointer events are type 2 with x in the high 16 bits and y in the low 16, e.g. (10,
			// 20) becomes 0xA0014.
			Application.eventQueue.postEvent(EventQueue.createEvent(2, Window.MOUSE_STATUS_DRAG, (x << 16) | y));
		}
	}

	@Override
	protected final void pointerPressed(int x, int y) {
		if (ready) {
			if (Application.restarting) {
				return;
			}
			Application.eventQueue.postEvent(EventQueue.createEvent(2, Window.MOUSE_STATUS_DOWN, (x << 16) | y));
		}
	}

	@Override
	protected final void pointerReleased(int x, int y) {
		if (ready) {
			if (Application.restarting) {
				return;
			}
			Application.eventQueue.postEvent(EventQueue.createEvent(2, Window.MOUSE_STATUS_UP, (x << 16) | y));
		}
	}

	public final void refresh(boolean paintAll) {
		// The most recent caller's paintAll applies to whichever paint runs next.
		this.paintAll = paintAll;
		if (paintPending) {
			repaintQueued = true;
			return;
		}
		paintPending = true;
		this.repaint();
	}

	public final void removeAllFilters() {
		filters.removeAllElements();
	}

	public final void removeFilter(BitmapFilter filter) {

		for (int i = 0; i < filters.size; i++) {
			BitmapFilter f = (BitmapFilter) filters.elementAt(i);
			// Identity, not equality, selects the filter, and only the first match is removed.
			if (f == filter) {
				filters.removeElementAt(i);
				break;
			}
		}
	}

	public final void removeWindow(Window window) {
		if (!windows.contains(window))
			return;
		// The window is notified before it leaves the list, and focus is cleared afterwards so no
		// input reaches a removed window.
		window.onDestroy();
		window.defaultDestroyProc();
		windows.removeElement(window);
		if (focusedWindow == window)
			focusedWindow = null;
	}

	public final void setFocusedWindow(Window window) {
		if (windows.contains(window))
			focusedWindow = window;
	}

	public final void setFocusedWindowByMessage(Window window) {
		int index = windowIndex(window);
		if (index == -1)
			return;
		// Posts the list index rather than the window, so the event acts on whatever window holds
		// that index when it is handled.
		Application.eventQueue.postEvent(
				EventQueue.createEvent(4, 0, index));
	}

	@Override
	public final void showNotify() {
		if (!ready) {
			Application.instance.startApp();
		}
	}

	@Override
	protected final void showNotify2(Graphics g) {
		// Graphics are attached before onCreate so that initialisation code can draw and create
		// the virtual pad.
		graphicBuffer.graphics = g;
		Application.instance.onCreate();
		Application.instance.startApp();
	}

	@Override
	protected final void sizeChanged(int w, int h) {
		setRealSize(w, h);
		if (ready) {
			// restarting is set only when initialized, w differs from h, and the size differs from
			// the last recorded size. In that case sound pauses and windows deactivate; otherwise
			// windows reactivate and sound resumes.
			boolean resized = Application.initialized && w != h ? Application.lastHeight == h ? Application.lastWidth == w ? false
					: true
					: true
					: false;
			Application.restarting = resized;
			if (resized) {
				Application.speaker.pauseAllSounds();
				this.dispatchActivation(false);
			} else {
				dispatchActivation(true);
				Application.speaker.resumeAllSounds();
			}
		}
	}

	public final void uninitVirtualTPad() {
		if (null != virtualPad) {
			virtualPad = null;
		}
	}
}
