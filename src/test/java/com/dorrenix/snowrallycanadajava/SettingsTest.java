package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.press;
import static com.dorrenix.snowrallycanadajava.MenuInput.show;
import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MenuItem;

import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(HostTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class SettingsTest {
	/**
	 * The intro's title music pauses and resumes with the activity; the settings page turns the sound
	 * off on leaving and saves its choices for the game, until "Clear App. Data" removes them with
	 * the scores.
	 */
	@Test
	public void settingsAreSavedAppliedAndClearedWithTheScores() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<App> controller = AppRun.start();
		GenericPage page = controller.get().page;
		tap(page, "lnkIntro");
		show(() -> page.getSound("titleMusic") != null);
		Sound music = page.getSound("titleMusic");
		AppRun.until(() -> Application.speaker.isSoundPlaying(music));
		controller.pause();
		assertFalse(Application.speaker.isSoundPlaying(music));
		controller.resume();
		AppRun.until(() -> Application.speaker.isSoundPlaying(music));

		press(KeyEvent.KEYCODE_0);
		show(() -> page.getSprite("lnkSettings") != null);
		tap(page, "lnkSettings");
		show(() -> page.getSprite("chkSoundOff") != null);
		tap(page, "chkSoundOff");
		tap(page, "chkSensitivityHigh");
		tap(page, "lnkBack");
		show(() -> page.getSprite("lnkIntro") != null);
		Properties settings = new Properties();
		settings.load("/gui/", "gsetting.txt");
		assertEquals(1, settings.getPropertyAttributeInt("soundEffect", "selected"));
		assertEquals(2, settings.getPropertyAttributeInt("strSensitivity", "selected"));
		tap(page, "lnkIntro");
		show(() -> page.getSound("titleMusic") != null);
		assertFalse(Application.speaker.isSoundPlaying(page.getSound("titleMusic")));

		ScoreBoard.addNewScore("A", 90, null, null, "Yukon");
		RoboMenu menu = new RoboMenu(controller.get());
		controller.get().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals("Clear App. Data"))
				assertTrue(controller.get().onOptionsItemSelected(item));
		}
		assertNull(RecordStore.openRecordStore("S:Yukon", false));
		settings = new Properties();
		settings.load("/gui/", "gsetting.txt");
		assertEquals(0, settings.getPropertyAttributeInt("soundEffect", "selected"));
	}
}
