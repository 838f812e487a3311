/*
 * Opens the settings page from the cover, taps sound off and high sensitivity, and goes back. It
 * then loads the saved settings file to read both choices, and checks that the intro's title music
 * stays silent.
 */
package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.show;
import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(HostTestRunner.class)
public class SettingsTest {
	/** The settings page saves its choices for the game and, on leaving, switches the sound off. */
	@Test
	public void choicesAreSavedAndSoundOffSilencesThePages() {
		// A 60 s music length means a silent title music cannot be mistaken for one that has
		// already ended.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		GenericPage page = AppRun.start().get().page;
		tap(page, "lnkSettings");
		show(() -> page.getSprite("chkSoundOff") != null);
		tap(page, "chkSoundOff");
		tap(page, "chkSensitivityHigh");
		tap(page, "lnkBack");
		show(() -> page.getSprite("lnkIntro") != null);
		Properties settings = new Properties();
		settings.load("/gui/", "gsetting.txt");
		// In gsetting.txt, sound off is saved as selected index 1 and high sensitivity as 2.
		assertEquals(1, settings.getPropertyAttributeInt("soundEffect", "selected"));
		assertEquals(2, settings.getPropertyAttributeInt("strSensitivity", "selected"));

		tap(page, "lnkIntro");
		show(() -> page.getSound("titleMusic") != null);
		assertFalse(Application.speaker.isSoundPlaying(page.getSound("titleMusic")));
	}
}
