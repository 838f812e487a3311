package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.snowrallycanadajava.App;
import com.dorrenix.stubs.HostTestRunner;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(HostTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class PauseResumeTest {
	/** Resumed with a live OpenGL state, the app restarts: the paused loop ends and finishes it. */
	@Test
	public void resumeWithOpenGLRestarts() {
		ActivityController<App> controller = AppRun.start();
		controller.pause();
		OpenGLUtil.init((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, (p, m, a) -> null));
		controller.resume();
		AppRun.until(() -> controller.get().isFinishing());

		AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
		assertEquals("", shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("ACTIVITY_ARGUMENT"));
	}
}
