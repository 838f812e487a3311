/*
 * Opens the intro page from the cover and watches the texture file of the movie sprite, noting
 * each change of clip until four clips have been seen. It then checks that the title music is
 * still playing after the simulated clock has moved well past the music's length.
 */
package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(HostTestRunner.class)
public class IntroPageTest {
	/** The clips play one after another, movie0 to 2 and round again, while the title music loops. */
	@Test
	public void clipsFollowEachOtherAndTheMusicLoops() {
		// Every media file reports a 500 ms length with no preparation delay, so the music's first
		// play ends well inside the 2 s wait below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		GenericPage page = AppRun.start().get().page;
		tap(page, "lnkIntro");
		List<String> clips = new ArrayList<>();
		AppRun.until(() -> {
			Sprite movie = page.getSprite("sptMovie");
			String clip = movie == null || movie.texture == null ? null : movie.texture.fileName;
			// A clip is noted only when it differs from the last one noted, so a clip seen over
			// many polls counts once; a missing sprite or texture is skipped.
			if (clip != null && (clips.isEmpty() || !clips.get(clips.size() - 1).equals(clip)))
				clips.add(clip);
			return clips.size() == 4;
		});
		assertEquals(List.of("/gui/movie0.gif", "/gui/movie1.gif", "/gui/movie2.gif", "/gui/movie0.gif"), clips);

		// the 0.5 s music still plays 2 s later
		Sound music = page.getSound("titleMusic");
		assertTrue(Application.speaker.isSoundPlaying(music));
		// idleFor moves the main looper's clock on 2 s, four times the music's length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(Application.speaker.isSoundPlaying(music));
	}
}
