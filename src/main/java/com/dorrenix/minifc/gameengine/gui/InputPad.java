package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.ministl.StringUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A phone-style text entry window over the desktop. Keys 0-9 type letters by multi-tap, like a
 * phone keypad: a key pressed again within a second replaces the letter it typed with the next
 * one. '*' switches between capitals and small letters, '#' and LEFT delete, RIGHT ends the
 * letter, FIRE is OK. The same twelve keys, OK and Delete are buttons on the panel. The pad takes
 * the focus while open and gives it back to its owner on OK; keys and taps act on release, so
 * the release that closes the pad never reaches the owner.
 */
public class InputPad extends Window {
	private static final char[] KEY_CODES = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
	private static final String[] KEY_LETTERS = {".-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "", " 0", ""};
	private static final String[] KEY_LABELS = {"1 .-", "2 abc", "3 def", "4 ghi", "5 jkl", "6 mno", "7 pqrs", "8 tuv", "9 wxyz", "* a/A", "0 sp", "# del"};
	private static final int BUTTON_OK = 12;
	private static final int BUTTON_DELETE = 13;
	/**
	 * Layout in virtual units: the panel, then x, y, width and height of the title, the edit
	 * field, the hint line and the buttons (twelve keys, OK, Delete).
	 */
	private static final int PANEL_WIDTH = 220;
	private static final int PANEL_HEIGHT = 150;
	private static final int[] TITLE = {6, 2, 208, 14};
	private static final int[] FIELD = {6, 18, 208, 20};
	private static final int[] HINT = {6, 39, 208, 13};
	private static final int[][] BUTTONS = {
		{6, 54, 44, 21}, {54, 54, 44, 21}, {102, 54, 44, 21},
		{6, 78, 44, 21}, {54, 78, 44, 21}, {102, 78, 44, 21},
		{6, 102, 44, 21}, {54, 102, 44, 21}, {102, 102, 44, 21},
		{6, 126, 44, 21}, {54, 126, 44, 21}, {102, 126, 44, 21},
		{154, 54, 60, 21}, {154, 78, 60, 21}};

	private static String docBase;
	private static String padImage;
	private static String buttonImage;
	private static String bigButtonImage;
	private static int labelColor;
	private static Texture padTexture;
	private static Texture buttonTexture;
	private static Texture bigButtonTexture;
	private static InputPad pad;

	private GameCanvas owner;
	private Sprite target;
	private String title;
	private String placeholder;
	private int maxLength;
	private boolean allowEmpty;
	private boolean emptyRefused;
	private boolean upperCase;
	private StringBuffer text = new StringBuffer();
	private int lastKey;
	private long lastKeyTime;
	private int tapCount;

	/**
	 * Names the panel, key button and big button images under docBase; they are loaded when the
	 * pad is first drawn. labelColor (0xRRGGBB) draws the button labels and the edited text.
	 */
	public static void init(String docBase, int labelColor, String padImg, String btnImg, String bigBtnImg) {
		InputPad.docBase = docBase;
		InputPad.labelColor = labelColor;
		padImage = padImg;
		buttonImage = btnImg;
		bigButtonImage = bigBtnImg;
	}

	/**
	 * Opens the pad on currentText and returns at once. title heads the pad; placeholder shows in the
	 * empty field. OK writes the text into target, refreshes the owner's buffered scenes and
	 * repaints; an empty text is refused with a hint unless allowEmpty. At most maxLength
	 * characters can be typed.
	 */
	public static void getUserInput(GameCanvas owner, String title, Sprite target, String currentText, String placeholder, int maxLength, boolean allowEmpty) {
		if (pad == null) {
			pad = new InputPad();
		}

		pad.owner = owner;
		pad.target = target;
		pad.title = title;
		pad.placeholder = placeholder;
		pad.maxLength = maxLength;
		pad.allowEmpty = allowEmpty;
		pad.emptyRefused = false;
		pad.upperCase = true;
		pad.lastKey = -1;
		pad.text.setLength(0);
		pad.text.append(currentText);
		pad.width = Desktop.virtualToDesktop(PANEL_WIDTH);
		pad.height = Desktop.virtualToDesktop(PANEL_HEIGHT);
		pad.x = Desktop.width - pad.width >> 1;
		pad.y = Desktop.height - pad.height >> 1;
		Desktop desktop = Application.desktop;
		desktop.addWindow(pad, "InputPad");
		desktop.setFocusedWindow(pad);
		pad.refresh();
	}

	/**
	 * A rendering owner repaints the desktop every frame, pad included.
	 */
	private void refresh() {
		if (!owner.isRendering()) {
			owner.update();
		}
	}

	private void typeKey(int key) {
		char code = KEY_CODES[key];
		if (code == '*') {
			upperCase = !upperCase;
			lastKey = -1;
		} else if (code == '#') {
			deleteLetter();
		} else {
			String letters = KEY_LETTERS[key];
			long now = System.currentTimeMillis();
			int length = text.length();
			if (key == lastKey && now - lastKeyTime < 1000) {
				tapCount = (tapCount + 1) % letters.length();
				text.setCharAt(length - 1, toCase(letters.charAt(tapCount)));
			} else if (length < maxLength) {
				tapCount = 0;
				text.append(toCase(letters.charAt(0)));
			} else {
				key = -1;
			}
			lastKey = key;
			lastKeyTime = now;
		}
		emptyRefused = false;
		refresh();
	}

	private char toCase(char letter) {
		return upperCase ? Character.toUpperCase(letter) : letter;
	}

	private void deleteLetter() {
		if (text.length() > 0) {
			text.setLength(text.length() - 1);
		}
		lastKey = -1;
		emptyRefused = false;
		refresh();
	}

	private void confirm() {
		if (text.length() == 0 && !allowEmpty) {
			emptyRefused = true;
			refresh();
			return;
		}

		target.setText(text.toString());
		destroy();
		owner.setFocus();
		int count = owner.scenes.size;
		for (int i = 0; i < count; ++i) {
			Scene scene = (Scene) owner.scenes.elementAt(i);
			if (scene.visible && scene.buffered) {
				scene.updateBuffer(true);
			}
		}
		owner.update();
	}

	private void drawLabel(Graphics g, String label, int[] box, int color) {
		Font font = g.getFont();
		g.setColor(color);
		g.drawString(label, x + Desktop.virtualToDesktop(box[0] + (box[2] >> 1)), y + Desktop.virtualToDesktop(box[1]) + (Desktop.virtualToDesktop(box[3]) - font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
	}

	private void drawImage(Graphics g, Texture texture, int[] box) {
		texture.getCurrentSurface().scaleToGraphics(g, x + Desktop.virtualToDesktop(box[0]), y + Desktop.virtualToDesktop(box[1]), Desktop.virtualToDesktop(box[2]), Desktop.virtualToDesktop(box[3]));
	}

	@Override
	public void paint() {
		if (padTexture == null) {
			padTexture = new Texture(StringUtil.makeFullResourceName(docBase, padImage), false);
			buttonTexture = new Texture(StringUtil.makeFullResourceName(docBase, buttonImage), false);
			bigButtonTexture = new Texture(StringUtil.makeFullResourceName(docBase, bigButtonImage), false);
		}

		Graphics g = getGraphics();
		padTexture.getCurrentSurface().scaleToGraphics(g, x, y, width, height);
		g.setFont(Font._getFontOfSize(Font.STYLE_BOLD, Desktop.virtualToDesktop(12)));
		drawLabel(g, title, TITLE, 0xFFFFFF);
		g.setColor(0xFFFFFF);
		g.fillRect(x + Desktop.virtualToDesktop(FIELD[0]), y + Desktop.virtualToDesktop(FIELD[1]), Desktop.virtualToDesktop(FIELD[2]), Desktop.virtualToDesktop(FIELD[3]));
		if (text.length() == 0) {
			drawLabel(g, placeholder, FIELD, 0x808080);
		} else {
			drawLabel(g, text.toString(), FIELD, labelColor);
		}
		if (emptyRefused) {
			drawLabel(g, "Please enter a text.", HINT, 0xFFFF00);
		}

		for (int i = 0; i < BUTTONS.length; ++i) {
			drawImage(g, i < BUTTON_OK ? buttonTexture : bigButtonTexture, BUTTONS[i]);
			String label = i == BUTTON_OK ? "OK" : (i == BUTTON_DELETE ? "Delete" : KEY_LABELS[i]);
			drawLabel(g, label, BUTTONS[i], labelColor);
		}
	}

	@Override
	public void defaultKeyboardProc(int action, int keyCode) {
		if (action == KEY_RELEASED) {
			if (keyCode == GameCanvas.KEY_ENTER) {
				confirm();
			} else if (keyCode == GameCanvas.KEY_LEFT) {
				deleteLetter();
			} else if (keyCode == GameCanvas.KEY_RIGHT) {
				lastKey = -1;
			} else {
				for (int i = 0; i < KEY_CODES.length; ++i) {
					if (KEY_CODES[i] == keyCode) {
						typeKey(i);
					}
				}
			}
		}
	}

	@Override
	public void defaultMouseProcAfterEventListener(int action, int mouseX, int mouseY) {
		if (action == MOUSE_STATUS_UP) {
			for (int i = 0; i < BUTTONS.length; ++i) {
				int[] box = BUTTONS[i];
				int left = Desktop.virtualToDesktop(box[0]);
				int top = Desktop.virtualToDesktop(box[1]);
				if (mouseX >= left && mouseX < left + Desktop.virtualToDesktop(box[2]) && mouseY >= top && mouseY < top + Desktop.virtualToDesktop(box[3])) {
					if (i == BUTTON_OK) {
						confirm();
					} else if (i == BUTTON_DELETE) {
						deleteLetter();
					} else {
						typeKey(i);
					}
				}
			}
		}
	}
}
