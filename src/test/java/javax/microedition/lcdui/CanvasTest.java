package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;

import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycanadajava.App;
import com.dorrenix.stubs.HostTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	/** A slow drag, 5 px a move, is reported each time it has gone more than 8 px. */
	@Test
	public void slowDragReachesTheCanvas() {
		List<String> got = new ArrayList<String>();
		Canvas canvas = new Canvas() {
			protected void paint(Graphics g) {
			}

			protected void pointerDragged(int x, int y) {
				got.add(x + " " + y);
			}
		};
		AndroidView view = new AndroidView(canvas, Robolectric.buildActivity(Host.class).get());
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int x = 105; x <= 120; x += 5)
			view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 50, 0));
		assertEquals("[110 50, 120 50]", got.toString());
	}

	/** A bare MIDlet to hold the view. */
	public static class Host extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void resumeApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}

		protected void createApp() {
		}
	}

	private static void resize(ActivityController<App> controller, String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
