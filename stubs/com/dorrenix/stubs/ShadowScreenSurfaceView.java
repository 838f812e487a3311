package com.dorrenix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's screen. Robolectric's SurfaceView holder has no valid surface and no
 * canvas, so nothing could be drawn. This holder's surface is valid and its canvas draws into a
 * bitmap of the view's size: that bitmap is the screen.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
	private static Bitmap screen;
	private static long lastFrame;

	@RealObject
	private SurfaceView view;
	private ScreenHolder holder;

	/** The last frame posted to the screen, or null before the first one. */
	public static Bitmap screen() {
		return screen;
	}

	/** Waits for the next refresh of a 60 Hz screen after the last frame shown. */
	static synchronized void waitForRefresh() {
		long wait = lastFrame + 16 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		lastFrame = System.currentTimeMillis();
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		if (holder == null)
			holder = new ScreenHolder();
		return holder;
	}

	private class ScreenHolder extends FakeSurfaceHolder {
		private Surface surface;

		@Override
		public Surface getSurface() {
			if (surface == null) {
				surface = new Surface(new SurfaceTexture(0)) {
					@Override
					public boolean isValid() {
						return true;
					}
				};
			}
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
			if (screen == null || screen.getWidth() != w || screen.getHeight() != h)
				screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			return new Canvas(screen);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			waitForRefresh();
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}
	}
}
