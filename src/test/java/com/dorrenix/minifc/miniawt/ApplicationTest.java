package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.dorrenix.stubs.HostTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class ApplicationTest {
	/**
	 * onCreate, onResume and the first layout lead to Desktop.showNotify2 (the game's onCreate)
	 * and the message loop, which hands a key and a touch on the view to the focused window, and
	 * runs a task that the task before scheduled.
	 */
	@Test
	public void keyAndTouchTravelFromTheViewToTheFocusedWindowAndTasksRun() throws Exception {
		AppRun.start();
		assertTrue(Application.desktop.ready);
		Window window = Application.desktop.getFocusedWindow();
		ConcurrentLinkedQueue<String> got = new ConcurrentLinkedQueue<String>();
		window.pKeyboardListener = (w, status, key) -> got.add("key " + status + " " + key);
		window.pMouseListener = (w, status, mask, x, y) -> got.add("mouse " + status + " " + x + " " + y);

		SurfaceView view = Application.desktop.getAndroidView();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, Desktop.x + 10, Desktop.y + 20, 0);
		view.dispatchTouchEvent(down);
		AppRun.until(() -> got.size() == 2);

		// KEY_STAR pressed; a press at desktop (10, 20)
		assertEquals("[key 1 42, mouse 1 10 20]", got.toString());

		// the follow-up prints a message of two lines to the open console, which keeps two lines
		Application.console.open();
		Application.callSerially(() -> Application.callSerially(() -> {
			Console.println("a\nb");
			got.add("printed");
		}, null), null);
		AppRun.until(() -> got.size() == 3);
		Field lineIndex = Console.class.getDeclaredField("lineIndex");
		lineIndex.setAccessible(true);
		assertEquals(2, lineIndex.getInt(null));
	}
}
