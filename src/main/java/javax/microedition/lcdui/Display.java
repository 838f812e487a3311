package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display {
	private MIDlet midlet;

	private Display(MIDlet m) {
		midlet = m;
	}

	public static Display getDisplay(MIDlet m) {
		return new Display(m);
	}

	/**
	 * The canvas gets a new view, which becomes the activity's content. The view's surface type
	 * follows the canvas's _isDoubleBuffered at this moment.
	 */
	public void setCurrent(Canvas canvas) {
		AndroidView view = new AndroidView(canvas, midlet);
		canvas.midlet = midlet;
		canvas.androidView = view;
		midlet.setContentView(view);
	}
}
