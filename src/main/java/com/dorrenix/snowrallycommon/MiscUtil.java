/*
 * Helpers for drawing the virtual touch pad's buttons with OpenGL, shrinking a chip's texture
 * coordinates, and wrapping an integer into a half-open range. initTPadButtonTextureForOpenGL
 * stores the textures in static fields that paintTPadButtonByOpenGL reads, so it must be called
 * first.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.minifc.gameengine.j3d.util.Chip3D;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.VirtualTPad;
import com.dorrenix.minifc.ministl.ArrayListShort;
import com.dorrenix.minifc.ministl.MathUtil;

public class MiscUtil {
	private static Texture toggleOnTexture, toggleOffTexture, hintBoxTexture, leftButtonTexture, rightButtonTexture, upButtonTexture, downButtonTexture, enterButtonTexture;
	/**
	 * Extra pixels drawn on every side of the arrow and enter buttons.
	 */
	private static final int buttonMargin = Desktop.virtualToDesktop(5);
	
	public static void initTPadButtonTextureForOpenGL(Texture toggleOn, Texture toggleOff, Texture hintBox, Texture leftButton, Texture rightButton, Texture upButton, Texture downButton, Texture enterButton) {
		toggleOnTexture = toggleOn;
		toggleOffTexture = toggleOff;
		hintBoxTexture = hintBox;
		leftButtonTexture = leftButton;
		rightButtonTexture = rightButton;
		upButtonTexture = upButton;
		downButtonTexture = downButton;
		enterButtonTexture = enterButton;
	}
	
	/**
	 * Each button is placed at the pad origin plus its own offset. The toggle button shows the
	 * hint box for up to 6000 ms after the pad's starting time, then turns the hint off, and uses
	 * the on texture while the pad is iconized. The other buttons are drawn enlarged by
	 * buttonMargin on each side, so a 40-pixel button with margin m is drawn 40 + 2m wide.
	 */
	public static void paintTPadButtonByOpenGL(Scene3D scene, VirtualTPad.TPadButton pTPadButton) {
		VirtualTPad pTPad = pTPadButton.pTPad;
		final int x = pTPad.x + pTPadButton.x, y = pTPad.y + pTPadButton.y;
		final int width = pTPadButton.width, height = pTPadButton.height;

		if (pTPadButton.type == VirtualTPad.BUTTON_ICONIZE) {		// toggle button
			boolean showingHint = pTPad.isShowingHintBox();
			int halfHeight = height >> 1;

			if (showingHint) {
				long interval = System.currentTimeMillis() - pTPad.getStartingTime();
				if (interval > 6000) {
					pTPad.setShowingHintBox(false);
				} else {
					// An x offset swinging between 0 and -8 pixels, so the hint box bobs to the
					// left.
					int bobOffsetX = (int) ((MathUtil.sin(interval * 0.005f) + 1) * -4);
					OpenGLUtil.drawImage(scene, hintBoxTexture.getCurrentSurface(), bobOffsetX + x - Desktop.virtualToDesktop(130),
							y + halfHeight - Desktop.virtualToDesktop(8), Desktop.virtualToDesktop(128), Desktop.virtualToDesktop(16));
				}
			}

			OpenGLUtil.drawImage(scene, (pTPad.getState() == VirtualTPad.STATE_ICONIZED ? toggleOnTexture : toggleOffTexture).getCurrentSurface(), x, y, width, height);
		} else {
			Texture texture = null;
			switch (pTPadButton.type) {
			case VirtualTPad.BUTTON_LEFT:
				texture = leftButtonTexture;
				break;
			case VirtualTPad.BUTTON_RIGHT:
				texture = rightButtonTexture;
				break;
			case VirtualTPad.BUTTON_UP:
				texture = upButtonTexture;
				break;
			case VirtualTPad.BUTTON_DOWN:
				texture = downButtonTexture;
				break;
			case VirtualTPad.BUTTON_ENTER:
				texture = enterButtonTexture;
				break;				
			}
			
			OpenGLUtil.drawImage(scene, texture.getCurrentSurface(), x - buttonMargin, y - buttonMargin, width + (buttonMargin << 1), height + (buttonMargin << 1));
		}
	}
	
	/**
	 * Divides u and v of the four vertices by 4 with an arithmetic shift that rounds toward
	 * negative infinity, so 1024 becomes 256. It needs eight shorts from bufferOffset, and each
	 * call divides again, so it should run only once per chip.
	 */
	public static void quarterTextureCoordinate(Chip3D pChip) {		// always dedicate to model with short texture coordinate
		ArrayListShort uv = pChip.getObject().uv;
		short[] pElements = uv.buffer;

		int pos = uv.bufferOffset;
		for (int i = 0; i < 4; ++i) {		// 4 points
			pElements[pos++] >>= 2;
			pElements[pos++] >>= 2;
		}
	}

	/**
	 * Shifts value by whole range widths into [lowBound, highBound): with bounds 0 and 5, 12
	 * becomes 7 then 2, and -3 becomes 2. It requires lowBound < highBound.
	 */
	public static int wrapAround(int value, int lowBound, int highBound) {	// only accept [lowBound, highBound)
		if (value >= lowBound && value < highBound) {		// normal case, no need to wrap
			return value;
		}

		int range = highBound - lowBound;
		while (value > highBound - 1) {
			value -= range;
		}
		while (value < lowBound) {
			value += range;
		}

		return value;
	}
}
