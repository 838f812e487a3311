package javax.microedition.lcdui;

import android.view.SurfaceView;
import android.view.WindowManager;

import javax.microedition.midlet.MIDlet;

/**
 * MIDP canvas shown through an AndroidView that Display.setCurrent makes. It is built inside the
 * activity's constructor, so it holds no Context until then.
 */
public abstract class Canvas {
	public static final int UP = 1;
	public static final int DOWN = 6;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int FIRE = 8;
	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;
	public static final int KEY_STAR = 42;
	public static final int KEY_POUND = 35;

	/** Read when the view is made: true paints through a back bitmap, false only through OpenGL. */
	public boolean _isDoubleBuffered;
	/** While true, a repaint lets the OpenGL pipeline draw inside paint. */
	public boolean _surfaceIsBoundToOpenGL;

	AndroidView androidView;
	MIDlet midlet;

	protected Canvas() {
	}

	protected abstract void paint(Graphics g);

	/** Called instead of paint for a frame that cannot be drawn. */
	protected void fakePaint() {
	}

	/** Called after showNotify on the first layout, with the Graphics every frame uses. */
	protected void showNotify2(Graphics g) {
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void sizeChanged(int w, int h) {
	}

	public boolean isDoubleBuffered() {
		return _isDoubleBuffered;
	}

	/**
	 * Paints at once on the calling thread, so each call ends in one paint or one fakePaint.
	 */
	public final void repaint() {
		if (androidView != null)
			androidView.invalidate();
		else
			fakePaint();
	}

	/** The view's width in pixels, 0 before the first layout. */
	public int getWidth() {
		return androidView == null ? 0 : androidView.getWidth();
	}

	public int getHeight() {
		return androidView == null ? 0 : androidView.getHeight();
	}

	public void setFullScreenMode(boolean mode) {
		if (midlet != null)
			midlet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * The view hands the directions and fire on as their game action values, so those map to
	 * themselves. Every other key, digits included, has no game action (0).
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case UP:
		case DOWN:
		case LEFT:
		case RIGHT:
		case FIRE:
			return keyCode;
		}
		return 0;
	}

	public int getKeyCode(int gameAction) {
		return getGameAction(gameAction);
	}

	public SurfaceView getAndroidView() {
		return androidView;
	}

	/** Android key codes 0 to 84 only. */
	public static void mapAndroidKeyToMIDP(int androidKeyCode, int midpKey) {
		AndroidView.keyMap[androidKeyCode] = midpKey;
	}
}
