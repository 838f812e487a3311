package com.dorrenix.snowrallycanadajava;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A race on British Columbia started by the command line that the vehicle menu's Start restarts
 * with, and a user's input on it: a touch on a sprite of the race's scenes, a key by its Android code.
 */
class RaceRun {
	/** Starts the race and waits until the countdown runs. */
	static App start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), App.class);
		intent.putExtra("ACTIVITY_ARGUMENT", "Action=startGame, PlayerName=Tester, Vehicle=0, Track=1");
		App app = Robolectric.buildActivity(App.class, intent).setup().get();
		AppRun.until(() -> app.canvas.initialized);
		return app;
	}

	static void tap(Canvas canvas, Sprite s) {
		float x = Desktop.x + canvas.x + s.container.x + s.x + (s.width >> 1), y = Desktop.y + canvas.y + s.container.y + s.y + (s.height >> 1);
		SurfaceView view = Application.desktop.getAndroidView();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void key(int action, int keyCode) {
		Application.desktop.getAndroidView().dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	/** The message box's text and context, e.g. "Quit Now ? | QUIT". */
	static String message(SceneSprite box) {
		return box.getSprite("txtMessage").getText() + " | " + box.getSprite("txtContext").getText();
	}

	/** The command line of the restart the activity asks for as it finishes. */
	static String restartArgument(Activity activity) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		AppRun.until(() -> activity.isFinishing() && alarms.peekNextScheduledAlarm() != null);
		return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("ACTIVITY_ARGUMENT");
	}
}
