/*
 * Plays a ColorFadeTransition on the app's message loop and checks how long it takes, the sequence
 * of its filter percents and its last frame. A subclass adds a probe BitmapFilter in preTransit
 * that records the fade filter's percent on each frame. In postTransit it samples the screen
 * centre, then removes the probe before the fade's own teardown. millis starts at -1 and is set
 * only once transit returns, which tells the polling test thread the fade is done.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dorrenix.minifc.miniawt.gdi.BitmapFilter;
import com.dorrenix.stubs.HostTestRunner;
import com.dorrenix.stubs.ShadowScreenSurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class ColorFadeTransitionTest {
	private final List<Integer> percents = new ArrayList<Integer>();
	private volatile int lastFrameCentre;
	private volatile long millis = -1;
	private ColorFadeTransition fade;
	/** Notes the fade's percent on every frame. */
	private final BitmapFilter probe = new BitmapFilter() {
		public void filter() {
			percents.add(fade._bitmapFilter.percent);
		}
	};

	/**
	 * Played on the message loop, the fade rises frame by frame over its duration and its last
	 * frame covers the desktop with the colour.
	 */
	@Test
	public void fadeCoversTheDesktopOverItsDuration() {
		AppRun.start();
		// The duration of 0.5 matches the check that the fade takes at least 500 ms; the fade runs
		// up to 255 in green.
		fade = new ColorFadeTransition(0.5f, 255, 0x00FF00) {
			public void preTransit() {
				super.preTransit();
				Application.desktop.addFilter(probe);
			}

			public void postTransit() {
				// The screen is read before super.postTransit, so the centre still shows the
				// fade's last frame.
				Bitmap screen = ShadowScreenSurfaceView.screen();
				lastFrameCentre = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
				Application.desktop.removeFilter(probe);
				super.postTransit();
			}
		};
		// transit runs on the message loop, and it is timed there.
		Application.callSerially(() -> {
			long start = System.currentTimeMillis();
			fade.transit();
			millis = System.currentTimeMillis() - start;
		}, null);
		AppRun.until(() -> millis >= 0);

		assertTrue(millis >= 500);
		// getPixel returns ARGB, so an opaque green is 0xFF00FF00.
		assertEquals(0xFF00FF00, lastFrameCentre);
		assertEquals(255, (int) percents.get(percents.size() - 1));
		for (int i = 1; i < percents.size(); i++)
			assertTrue(percents.get(i - 1) <= percents.get(i));
		// A first percent below 128 and more than three frames show the fade rises over several
		// frames rather than in one jump.
		assertTrue(percents.get(0) < 128 && percents.size() > 3);
	}
}
