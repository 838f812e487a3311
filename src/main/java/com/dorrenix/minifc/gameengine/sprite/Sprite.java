package com.dorrenix.minifc.gameengine.sprite;

import com.dorrenix.minifc.gameengine.Group;
import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.BitmapFont;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.miniawt.gdi.NativeGraphics;
import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box in a sprite scene, drawn as fill colour, texture, bevel, frame and text in that order.
 * status 1 (bright) draws the *Bright values. The box is at (x, y) of the scene, sizes in desktop
 * pixels.
 */
public class Sprite extends Group {
	public int x, y;
	/**
	 * Draw order: higher z is drawn later, on top; equal z keeps the scene's order.
	 */
	public int z;
	public int width, height;
	/**
	 * 0 normal, 1 bright (pressed, or a checked checkbox).
	 */
	public int status;
	/**
	 * 0 none, 1 button, 2 checkbox, 3 hyperlink, 4 tip link, 5 edit box.
	 */
	public int guiType;
	public Object _extraInfo;
	public boolean _persistent;
	/**
	 * The key or game action that clicks this sprite in an index-mode scene; 0 for none.
	 */
	public int _index;
	/**
	 * Index label offset: (dx + 10000) << 16 | (dy + 10000).
	 */
	public int _indexXY;
	public boolean dvdNavigationUnreachable;

	public int textSize = 16;
	/**
	 * Bold 1, italic 2, underline 4.
	 */
	public int textFontStyle;
	public int textOffsetX, textOffsetY, textPadding;
	/**
	 * Formatted text wraps inside the box from its top; otherwise one line, centred vertically.
	 */
	public boolean textFormatted;
	/**
	 * 0 left, 1 centre, 2 right.
	 */
	public int textAlignment;
	public int textColor = 0xFFFFFF, textColorBright = 0xFFFFFF;
	/**
	 * -1 means no shadow.
	 */
	public int textShadow = -1;
	public BitmapFont bitmapFont, bitmapFontBright;

	/**
	 * Colours of -1 are not drawn.
	 */
	public int color = -1, colorBright = -1;
	public int frame = -1, frameBright = -1;
	/**
	 * 0 none, 1 raised, any other value sunken.
	 */
	public int frameBevel, frameBevelBright;
	public int frameBevelThickness = 1;
	public Texture texture, textureBright;
	/**
	 * 0 opaque .. 255 invisible.
	 */
	public int textureTransparency;
	/**
	 * A tiled texture repeats its clip at its own size over the box; otherwise the clip is
	 * stretched to the box.
	 */
	public boolean textureTiling;
	/**
	 * The part of the texture drawn, in its pixels; -1 (or a size below 1) means the whole.
	 */
	private int clipX = -1, clipY = -1;
	public int clipW = -1, clipH = -1;

	private StrBuf text = StrBuf.newInstance();
	private Font font;
	private int fontStyle, fontSize;

	/**
	 * A width or height below 0 is taken from the texture by setTextures.
	 */
	public Sprite(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	/**
	 * The live text; changes to it show at the next draw.
	 */
	public StrBuf getText() {
		return text;
	}

	public void setText(String s) {
		text.set(s);
	}

	/**
	 * Copies s; null empties the text.
	 */
	public void setText(StrBuf s) {
		if (s == null) {
			text.clear();
		} else {
			text.set(s);
		}
	}

	/**
	 * A negative width or height becomes the clip's size, or the texture's size before any resize.
	 * texAlpha is not used.
	 */
	public void setTextures(Texture tex, Texture texBright, Texture texAlpha, int clipX, int clipY, int clipW, int clipH, boolean b) {
		texture = tex;
		textureBright = texBright;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipW = clipW;
		this.clipH = clipH;
		Texture t = tex != null ? tex : texBright;
		if (width < 0) {
			width = clipW > 0 ? clipW : t.originalWidth;
		}
		if (height < 0) {
			height = clipH > 0 ? clipH : t.originalHeight;
		}
	}

	/**
	 * Scales the textures from virtual to desktop size, and the clip position with them. A texture
	 * shared by several sprites gets the same size each time.
	 */
	public void _normalizeTexture(boolean autoNormalize) {
		Texture t = texture != null ? texture : textureBright;
		if (t == null) {
			return;
		}
		normalize(texture);
		if (textureBright != texture) {
			normalize(textureBright);
		}
		if (clipX > 0) {
			clipX = clipX * t.width / t.originalWidth;
		}
		if (clipY > 0) {
			clipY = clipY * t.height / t.originalHeight;
		}
	}

	private static void normalize(Texture t) {
		if (t != null) {
			t.resize(Desktop.virtualToDesktop(t.originalWidth), Desktop.virtualToDesktop(t.originalHeight));
		}
	}

	/**
	 * A copy sharing textures and fonts; the caller names it and sets z.
	 */
	public Sprite getClone() {
		Sprite s = new Sprite(x, y, width, height);
		s.visible = visible;
		s.groupType = groupType;
		s.userDefined = userDefined;
		s.z = z;
		s.status = status;
		s.guiType = guiType;
		s._extraInfo = _extraInfo instanceof StrBuf ? StrBuf.newInstance((StrBuf) _extraInfo) : _extraInfo;
		s._persistent = _persistent;
		s._index = _index;
		s._indexXY = _indexXY;
		s.dvdNavigationUnreachable = dvdNavigationUnreachable;
		s.text.set(text);
		s.textSize = textSize;
		s.textFontStyle = textFontStyle;
		s.textOffsetX = textOffsetX;
		s.textOffsetY = textOffsetY;
		s.textPadding = textPadding;
		s.textFormatted = textFormatted;
		s.textAlignment = textAlignment;
		s.textColor = textColor;
		s.textColorBright = textColorBright;
		s.textShadow = textShadow;
		s.bitmapFont = bitmapFont;
		s.bitmapFontBright = bitmapFontBright;
		s.color = color;
		s.colorBright = colorBright;
		s.frame = frame;
		s.frameBright = frameBright;
		s.frameBevel = frameBevel;
		s.frameBevelBright = frameBevelBright;
		s.frameBevelThickness = frameBevelThickness;
		s.texture = texture;
		s.textureBright = textureBright;
		s.textureTransparency = textureTransparency;
		s.textureTiling = textureTiling;
		s.clipX = clipX;
		s.clipY = clipY;
		s.clipW = clipW;
		s.clipH = clipH;
		return s;
	}

	@Override
	public void destruct() {
		super.destruct();
		texture = null;
		textureBright = null;
		bitmapFont = null;
		bitmapFontBright = null;
	}

	/**
	 * The texture shown in the current status.
	 */
	Texture currentTexture() {
		return status == 1 && textureBright != null ? textureBright : texture;
	}

	/**
	 * Draws with g, the scene's top left at (ox, oy); with g null, draws through OpenGL into scene,
	 * without text.
	 */
	void draw(Graphics g, Scene scene, int ox, int oy) {
		boolean bright = status == 1;
		int px = ox + x, py = oy + y;
		int fill = bright ? colorBright : color;
		if (fill != -1) {
			fillRect(g, scene, px, py, width, height, fill);
		}
		Texture t = currentTexture();
		if (t != null) {
			drawTexture(g, scene, t.getCurrentSurface(), px, py);
		}
		int bevel = bright ? frameBevelBright : frameBevel;
		int border = bright ? frameBright : frame;
		if (bevel != 0) {
			int base = fill != -1 ? fill : (border != -1 ? border : 0x808080);
			int light = Color.modulate(0xFFFFFF, base, 96), dark = Color.scale(base, 128);
			if (bevel != 1) {
				int swap = light;
				light = dark;
				dark = swap;
			}
			for (int i = 0; i < frameBevelThickness; i++) {
				int w = width - (i << 1), h = height - (i << 1);
				fillRect(g, scene, px + i, py + i, w, 1, light);
				fillRect(g, scene, px + i, py + i, 1, h, light);
				fillRect(g, scene, px + i, py + i + h - 1, w, 1, dark);
				fillRect(g, scene, px + i + w - 1, py + i, 1, h, dark);
			}
		}
		if (border != -1) {
			drawFrame(g, scene, px, py, width, height, border, 1);
		}
		if (g != null && text.length() != 0) {
			drawText(g, px, py, bright);
		}
	}

	private void drawTexture(Graphics g, Scene scene, Bitmap b, int px, int py) {
		if (g != null) {
			b._drawToGraphics(g, clipX > 0 ? clipX : 0, clipY > 0 ? clipY : 0, clipW > 0 ? clipW : b.width, clipH > 0 ? clipH : b.height
					, px, py, width, height, 255 - textureTransparency, textureTiling);
		} else if (textureTiling) {
			OpenGLUtil.drawImage(scene, b, px, py, width, height, (float) width / b.width, (float) height / b.height);
		} else {
			OpenGLUtil.drawImage(scene, b, px, py, width, height, clipW > 0 ? (float) clipW / b.width : 1, clipH > 0 ? (float) clipH / b.height : 1);
		}
	}

	private void drawText(Graphics g, int px, int py, boolean bright) {
		String s = text.toString();
		int tx = px + textPadding + textOffsetX, ty = py + textPadding + textOffsetY;
		int tw = width - (textPadding << 1), th = height - (textPadding << 1);
		BitmapFont bitmapFont = bright ? bitmapFontBright : this.bitmapFont;
		if (bitmapFont != null) {
			int lineHeight = bitmapFont.getHeight();
			int start = 0, end;
			if (!textFormatted) {
				ty += th - lineHeight >> 1;
			}
			do {
				end = s.indexOf('\n', start);
				bitmapFont.drawString(g, s.substring(start, end < 0 ? s.length() : end), tx, ty, tw, textAlignment);
				ty += lineHeight;
				start = end + 1;
			} while (end >= 0);
			return;
		}
		if (font == null || fontStyle != textFontStyle || fontSize != textSize) {
			font = Font._getFontOfSize(textFontStyle, textSize);
			fontStyle = textFontStyle;
			fontSize = textSize;
		}
		g.setFont(font);
		if (!textFormatted) {
			ty += th - font.getHeight() >> 1;
		}
		if (textShadow != -1) {
			int d = Math.max(1, textSize >> 4);
			g.setColor(textShadow);
			drawString(g, s, tx + d, ty + d, tw, th);
		}
		g.setColor(bright ? textColorBright : textColor);
		drawString(g, s, tx, ty, tw, th);
	}

	private void drawString(Graphics g, String s, int tx, int ty, int tw, int th) {
		if (textFormatted) {
			NativeGraphics.drawFormattedText(g, tx, ty, tw, th, s, textAlignment);
		} else {
			g.drawString(s, tx, ty, Graphics.LEFT | Graphics.TOP);
		}
	}

	static void fillRect(Graphics g, Scene scene, int x, int y, int w, int h, int color) {
		if (g != null) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		} else {
			OpenGLUtil.fillRect(scene, x, y, w, h, color, 0);
		}
	}

	/**
	 * A border of the given thickness inside the box.
	 */
	static void drawFrame(Graphics g, Scene scene, int x, int y, int w, int h, int color, int thickness) {
		fillRect(g, scene, x, y, w, thickness, color);
		fillRect(g, scene, x, y + h - thickness, w, thickness, color);
		fillRect(g, scene, x, y, thickness, h, color);
		fillRect(g, scene, x + w - thickness, y, thickness, h, color);
	}
}
