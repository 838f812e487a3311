/*
 * Opens the on-screen input pad over a focused window, types with keypad multi-tap and deletes
 * with '#', then taps OK. The test checks that the text lands in the target sprite, that focus
 * goes back to the owner and that the pad window is removed.
 */
package com.dorrenix.minifc.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.gui.InputPad;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class InputPadTest {
	@Test
	public void multiTapAndHashEditAndOkWritesTheText() {
		// 0x10000 is scale one: 0x20000 doubles sizes, as another test shows.
		Desktop.scaling = 0x10000;
		Desktop.width = 240;
		Desktop.height = 320;
		Application.desktop = new Desktop();
		GameCanvas owner = new GameCanvas() {
			@Override
			public void update() {
			}
		};
		Application.desktop.addWindow(owner);
		// The owner must hold focus so the pad has a window to return focus to when it closes.
		owner.setFocus();
		Sprite target = new Sprite(0, 0, 100, 20);

		InputPad.init("/gui/", 0, "inputpad.gif", "btn.gif", "btnBig.gif");
		InputPad.getUserInput(owner, "Name", target, "", "Name", 8, false);
		// getUserInput leaves the pad as the focused window, so its handlers can be driven
		// directly.
		Window pad = Application.desktop.getFocusedWindow();
		// 4 twice within a second gives H; 2 adds A, which # deletes
		pad.defaultKeyboardProc(0, '4');
		pad.defaultKeyboardProc(0, '4');
		pad.defaultKeyboardProc(0, '2');
		pad.defaultKeyboardProc(0, '#');
		// a tap on OK, at (154, 54) virtual in the pad
		pad.defaultMouseProcAfterEventListener(0, 160, 60);
		assertEquals("H", target.getText().toString());
		assertSame(owner, Application.desktop.getFocusedWindow());
		assertFalse(Application.desktop.getWindows().contains(pad));
	}
}
