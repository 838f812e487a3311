package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * MIDP font over an Android Paint. The pixel sizes of SMALL, MEDIUM and LARGE come from _textSize,
 * which Desktop fills at layout, so the Paint is made at first use.
 */
public class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_LARGE = 16;

	/** Pixel sizes of MEDIUM, SMALL and LARGE. */
	public static float[] _textSize = { 14, 12, 16 };

	private int style;
	private int size;
	private float pixelSize;
	private Paint paint;

	private Font(int style, int size, float pixelSize) {
		this.style = style;
		this.size = size;
		this.pixelSize = pixelSize;
	}

	public static Font getFont(int face, int style, int size) {
		return new Font(style, size, 0);
	}

	/** A font of the given style at any pixel size, for text sized in desktop pixels. */
	public static Font _getFontOfSize(int style, float pixelSize) {
		return new Font(style, SIZE_MEDIUM, pixelSize);
	}

	Paint paint() {
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, (style & STYLE_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL));
			if ((style & STYLE_ITALIC) != 0)
				paint.setTextSkewX(-0.25f);
			paint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
			paint.setTextSize(pixelSize > 0 ? pixelSize : _textSize[size == SIZE_SMALL ? 1 : size == SIZE_LARGE ? 2 : 0]);
		}
		return paint;
	}

	public int getHeight() {
		Paint.FontMetricsInt m = paint().getFontMetricsInt();
		return m.descent - m.ascent;
	}

	public int stringWidth(String s) {
		return (int) (paint().measureText(s) + 0.5f);
	}

	public int charsWidth(char[] ch, int offset, int length) {
		return (int) (paint().measureText(ch, offset, length) + 0.5f);
	}
}
