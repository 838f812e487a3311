package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycanadajava.App;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(HostTestRunner.class)
public class CanvasTest {
	/**
	 * After the first layout, the view's new size reaches Desktop.sizeChanged: turned, the app
	 * stops; turned back to the size it was laid out for, it goes on.
	 */
	@Test
	public void sizeChangeReachesTheDesktop() {
		ActivityController<App> controller = AppRun.start();
		resize(controller, "w480dp-h640dp");

		// Desktop.setRealSize, the first thing sizeChanged does
		assertEquals(480, Application.realWidth);
		assertEquals(640, Application.realHeight);
		assertTrue(AppRun.restarting());

		resize(controller, "w640dp-h480dp");
		assertFalse(AppRun.restarting());
	}

	private static void resize(ActivityController<App> controller, String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
