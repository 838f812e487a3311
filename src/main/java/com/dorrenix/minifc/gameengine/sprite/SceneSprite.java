package com.dorrenix.minifc.gameengine.sprite;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.miniawt.Desktop;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scene of sprites. In index mode (0) each sprite with an index shows its key as a label; in
 * DVD mode (1) the focused item carries a frame in indexTextColor. The textures shown by visible
 * sprites animate while the scene renders.
 */
public class SceneSprite extends Scene {
	/**
	 * 0 index keys, 1 DVD focus.
	 */
	public int keyboardNavigationMode;
	public Sprite focusedItem;
	/**
	 * Weight of the off-axis distance when the DVD focus moves, 0..100.
	 */
	public int DvdNavigationDirectionPriorityLevel = 10;
	/**
	 * 0 both axes, 1 left and right only, 2 up and down only.
	 */
	public int DvdNavigationDirectionSupport;
	public DvdNavigationItemFilterListener pDvdNavigationItemFilterListener;
	public FocusItemActiveListener pFocusItemActiveListener;
	private int indexTextColor, indexTextSize, indexOffsetX, indexOffsetY;

	private boolean cycleParity;
	private Sprite[] order = new Sprite[16];
	private Font indexFont;

	public SceneSprite(int x, int y, int w, int h, int bkgColor, Texture bkgTexture, int indexTextColor, int indexTextSize, int indexOffsetX, int indexOffsetY, int navigationMode) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		this.bkgColor = bkgColor;
		this.bkgTexture = bkgTexture;
		this.indexTextColor = indexTextColor;
		this.indexTextSize = indexTextSize;
		this.indexOffsetX = indexOffsetX;
		this.indexOffsetY = indexOffsetY;
		keyboardNavigationMode = navigationMode;
	}

	public Sprite getSprite(String name) {
		return (Sprite) getGroup(name);
	}

	/**
	 * The topmost visible GUI sprite (guiType not 0) under the scene-local point; other sprites
	 * neither answer nor hide the ones below.
	 */
	public Sprite pickSpriteAt(int px, int py) {
		for (int i = sort() - 1; i >= 0; i--) {
			Sprite s = order[i];
			if (s.visible && s.guiType != 0 && px >= s.x && px < s.x + s.width && py >= s.y && py < s.y + s.height) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Moves the focus and tells the focus listener of a change. A key press changes nothing else
	 * on screen, so with byKey the scene is redrawn here.
	 */
	public void _setDVDNavigationFocus(Sprite item, boolean byKey) {
		Sprite previous = focusedItem;
		focusedItem = item;
		if (previous != item) {
			if (pFocusItemActiveListener != null) {
				pFocusItemActiveListener.onItemGetFocus(previous, item);
			}
			if (byKey) {
				if (buffered) {
					updateBuffer(true);
				}
				container.update();
			}
		}
	}

	public void updateBuffer() {
		updateBuffer(true);
	}

	@Override
	public void render(float interval) {
		int count = sort();
		if (interval > 0) {
			cycleParity = !cycleParity;
			for (int i = 0; i < count; i++) {
				Texture t = order[i].visible ? order[i].currentTexture() : null;
				// A texture shown by several sprites advances once.
				if (t != null && t.animationEnabled && t.cycleParity != cycleParity) {
					t.cycleParity = cycleParity;
					t.switchToNextSurface(interval);
				}
			}
		}
		if (Desktop.hasDoubleBuffer) {
			paint(_targetBitmap.graphics, getXOnDesktop(), getYOnDesktop());
		} else {
			renderBackground();
			for (int i = 0; i < count; i++) {
				if (order[i].visible) {
					order[i].draw(null, this, 0, 0);
					drawFocus(null, order[i], 0, 0);
				}
			}
		}
	}

	@Override
	protected void paint(Graphics g, int ox, int oy) {
		paintBackground(g, ox, oy);
		int count = sort();
		for (int i = 0; i < count; i++) {
			Sprite s = order[i];
			if (s.visible) {
				s.draw(g, this, ox, oy);
				if (keyboardNavigationMode == 0 && s.guiType != 0 && s._index != 0) {
					drawIndexLabel(g, s, ox, oy);
				}
				drawFocus(g, s, ox, oy);
			}
		}
	}

	/**
	 * The mark goes on with the item, so sprites above it cover it too.
	 */
	private void drawFocus(Graphics g, Sprite s, int ox, int oy) {
		if (keyboardNavigationMode == 1 && s == focusedItem) {
			Sprite.drawFrame(g, this, ox + s.x, oy + s.y, s.width, s.height, indexTextColor, 2);
		}
	}

	/**
	 * Keys show as their character, game actions as arrows and OK.
	 */
	private void drawIndexLabel(Graphics g, Sprite s, int ox, int oy) {
		int index = s._index;
		String label;
		if (index >= 32) {
			label = String.valueOf((char) index);
		} else {
			label = index == GameCanvas.GAME_UP ? "\u2191" : (index == GameCanvas.GAME_DOWN ? "\u2193" : (index == GameCanvas.GAME_LEFT ? "\u2190" : (index == GameCanvas.GAME_RIGHT ? "\u2192" : "OK")));
		}
		if (indexFont == null) {
			indexFont = Font._getFontOfSize(Font.STYLE_BOLD, indexTextSize);
		}
		g.setFont(indexFont);
		g.setColor(indexTextColor);
		g.drawString(label, ox + s.x + (s._indexXY >> 16) - 10000 + indexOffsetX, oy + s.y + (s._indexXY & 0xFFFF) - 10000 + indexOffsetY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Fills order with the sprites by z, equal z in list order, and returns their number.
	 */
	private int sort() {
		int count = groups.size;
		if (order.length < count) {
			order = new Sprite[count];
		}
		for (int i = 0; i < count; i++) {
			Sprite s = (Sprite) groups.elementAt(i);
			int j = i;
			while (j > 0 && order[j - 1].z > s.z) {
				order[j] = order[j - 1];
				j--;
			}
			order[j] = s;
		}
		return count;
	}

	public interface DvdNavigationItemFilterListener {
		boolean isItemQualified(Sprite focused, Sprite candidate);
	}

	public interface FocusItemActiveListener {
		void onItemGetFocus(Sprite previous, Sprite current);
	}
}
