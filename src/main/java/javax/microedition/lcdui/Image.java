package javax.microedition.lcdui;

/** The platform image behind a gdi Bitmap. */
public class Image {
	public android.graphics.Bitmap _androidBitmap;

	public Image(android.graphics.Bitmap androidBitmap) {
		_androidBitmap = androidBitmap;
	}
}
