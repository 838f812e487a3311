/*
 * Pauses and resumes the App's activity controller twice. The first time the title music is
 * playing and a task is queued by callSerially while paused, to see both held and then continued.
 * The second time an OpenGL state is set up with a GL10 proxy whose methods all return null, to
 * see the resume restart the app with an empty argument.
 */
package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(HostTestRunner.class)
public class PauseResumeTest {
	/**
	 * In the background the music and the message loop (here a task for it) hold, and go on after;
	 * resumed with a live OpenGL state, the app restarts instead.
	 */
	@Test
	public void pauseHoldsMusicAndLoopAndResumeWithOpenGLRestarts() {
		// A 60 s length keeps the music from ending by itself during the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<App> controller = AppRun.start();
		GenericPage page = controller.get().page;
		tap(page, "lnkBack");
		AppRun.until(() -> Application.speaker.isSoundPlaying(page.getSound("titleMusic")));
		Sound music = page.getSound("titleMusic");

		controller.pause();
		AppRun.sleep(100);
		// A one-element array lets the lambda set a flag that is read here.
		boolean[] ran = new boolean[1];
		Application.callSerially(() -> ran[0] = true, null);
		AppRun.sleep(300);
		// Checked 300 ms after queueing: neither the task nor the music may run while the activity
		// is paused.
		assertFalse(ran[0] || Application.speaker.isSoundPlaying(music));
		controller.resume();
		AppRun.until(() -> ran[0] && Application.speaker.isSoundPlaying(music));

		controller.pause();
		OpenGLUtil.init((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, (p, m, a) -> null));
		controller.resume();
		assertEquals("", AppRun.restartArgument(controller.get()));
	}
}
