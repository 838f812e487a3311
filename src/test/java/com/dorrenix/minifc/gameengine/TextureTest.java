/*
 * Steps a GIF texture's animation by elapsed time and checks how often the listener is told of the
 * last frame when looping is off. It also checks that switchTo clamps its frame and that a 3D
 * texture gets power-of-two sides and the GIF's transparent colour.
 */
package com.dorrenix.minifc.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrenix.stubs.HostTestRunner;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class TextureTest {
	private int events, lastEventSurface, finishes;

	@Before
	public void setUp() {
		MIDlet.assetManager = RuntimeEnvironment.getApplication().getAssets();
	}

	@Test
	public void theListenerHearsOfTheLastFrameOnceAndFramesClamp() {
		// gui/movie0.gif: 4 frames of 0.2 s
		Texture movie = new Texture("/gui/movie0.gif", false);
		movie.animationLooping = false;
		movie.pAnimationListener = new Texture.TextureAnimationListener() {
			public void handleAnimationEvent(Texture requester, int currentSurfaceNo) {
				events++;
				lastEventSurface = currentSurfaceNo;
			}

			public void animationFinished(Texture requester) {
				finishes++;
			}
		};
		// 0.65 s over 0.2 s frames would pass frame 3, but without looping it stops on frame 3.
		// The listener hears of it once, and animationFinished is not yet called.
		movie.switchToNextSurface(0.65F);
		assertEquals("1 3 0", events + " " + lastEventSurface + " " + finishes);
		movie.switchToNextSurface(0.5F);
		movie.switchToNextSurface(0.5F);
		// Further time keeps frame 3, sends no more events and reports the finish once.
		assertEquals("1 1", events + " " + finishes);
		assertTrue(movie.bitmap == movie.surfaces[3]);

		// frames out of range are clamped, as the speedometer passes them
		movie.switchTo(-1);
		assertTrue(movie.bitmap == movie.surfaces[0]);
		movie.switchTo(11);
		assertTrue(movie.bitmap == movie.surfaces[3]);
	}

	@Test
	public void gifColourKeyAndPowerOfTwoSidesFor3D() {
		// gui/btnBig.gif: 44x20, transparent colour 0xFF00FF in its corners
		Texture button = new Texture("/gui/btnBig.gif", true);
		// For 3D each side drops to the largest power of two not above it: 44 gives 32 and 20
		// gives 16.
		assertEquals("32x16 2^5x2^4 from 44", button.width + "x" + button.height + " 2^" + button.bitWidth + "x2^" + button.bitHeight + " from " + button.originalWidth);
		assertTrue(button.bitmap.hasTransparentColor);
		assertEquals(0xFF00FF, button.bitmap.transparentColor);
		// The corner pixel holds the key colour with a zero alpha byte.
		assertEquals(0xFF00FF, button.bitmap.pixelBuffer[0]);
		// Index 16 * 8 + 16 = 144 is row 4, column 16 in a 32-wide image, inside the button, so it
		// is opaque.
		assertEquals(0xFF, button.bitmap.pixelBuffer[16 * 8 + 16] >>> 24);
	}
}
