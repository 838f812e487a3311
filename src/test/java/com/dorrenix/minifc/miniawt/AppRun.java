package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.dorrenix.snowrallycanadajava.App;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs App under Robolectric for a test: one app start a test class, since the app keeps its
 * message loop in statics for the life of its process (surefire gives each class a fresh JVM).
 */
public class AppRun {
	/** Starts App with no command line; returns once the game has built and focused its page. */
	public static ActivityController<App> start() {
		ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
		until(() -> Application.initialized && Application.desktop.getFocusedWindow() != null);
		return controller;
	}

	/** Idles the main looper (the message loop posts work to it) until done holds, at most 10 s. */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the app run for millis. */
	public static void sleep(long millis) {
		long end = System.currentTimeMillis() + millis;
		until(() -> System.currentTimeMillis() > end);
	}

	/** Whether the app is stopped for a screen turned away from the size it was laid out for. */
	public static boolean restarting() {
		return Application.restarting;
	}

	/** The command line of the restart the activity asks for as it finishes. */
	public static String restartArgument(Activity activity) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		until(() -> activity.isFinishing() && alarms.peekNextScheduledAlarm() != null);
		return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("ACTIVITY_ARGUMENT");
	}
}
