package com.dorrenix.snowrallycanadajava;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import java.util.function.BooleanSupplier;

/**
 * A user's input on the running App's view: a touch on a sprite of a page or the race, a key by its
 * Android code; and waiting for a page to show.
 */
class MenuInput {
	static void tap(GameCanvas canvas, String sprite) {
		Sprite s = canvas.getSprite(sprite);
		float x = Desktop.x + canvas.x + s.container.x + s.x + (s.width >> 1), y = Desktop.y + canvas.y + s.container.y + s.y + (s.height >> 1);
		SurfaceView view = Application.desktop.getAndroidView();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void key(int action, int keyCode) {
		Application.desktop.getAndroidView().dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	static void press(int keyCode) {
		key(KeyEvent.ACTION_DOWN, keyCode);
		key(KeyEvent.ACTION_UP, keyCode);
	}

	/** The text of the page's sprite, "" while it does not exist. */
	static String text(GameCanvas page, String sprite) {
		Sprite s = page.getSprite(sprite);
		return s == null ? "" : s.getText().toString();
	}

	/** Waits until shown holds, then a little more: input that comes while a page loads is dropped. */
	static void show(BooleanSupplier shown) {
		AppRun.until(shown);
		AppRun.sleep(300);
	}
}
