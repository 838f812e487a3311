/*
 * Starts the app through AppRun and asks Application.restart for a restart that carries a
 * command-line argument. It then fires the scheduled alarm by hand and checks the activity intent
 * it produces. A new activity built from that intent must report the argument as its command line.
 * The order matters: the activity finishes and is destroyed before the kill is checked, and the
 * alarm is fired and the looper idled before the started-activity queue is read.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.dorrenix.snowrallycanadajava.App;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(HostTestRunner.class)
public class AppRestarterTest {
	/**
	 * A restart finishes the activity and ends the process; its alarm has AppRestarter start the
	 * activity again, whose command line is the restart's argument.
	 */
	@Test
	public void restartRelaunchesWithTheArgumentAsCommandLine() {
		String argument = "Action=gotoPage, templateName=VehicleMenu.txt";
		ActivityController<App> controller = AppRun.start();
		Activity activity = controller.get();
		Application.restart(argument);
		// Waits, idling the main looper, until the activity reports finishing.
		AppRun.until(() -> activity.isFinishing());
		// The process kill is checked only after the lifecycle has run through destroy.
		controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Firing the next scheduled alarm sends its pending operation; idling the main looper then
		// lets the resulting work run.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(App.class.getName(), next.getComponent().getClassName());
		// Starting an activity from outside an activity context requires FLAG_ACTIVITY_NEW_TASK.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Robolectric.buildActivity(App.class, next).create();
		assertEquals(argument, Application.getCommandLine());
	}
}
