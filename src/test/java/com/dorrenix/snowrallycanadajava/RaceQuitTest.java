package com.dorrenix.snowrallycanadajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HostTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class RaceQuitTest {
	/** The exit button asks "Quit Now ?" and stops the race; No goes on racing, Yes returns to the vehicle menu. */
	@Test
	public void quitNoGoesOnRacingAndYesReturnsToTheVehicleMenu() {
		App app = RaceRun.start();
		Canvas canvas = (Canvas) app.canvas;
		AppRun.until(() -> canvas.raceStarted);
		RaceRun.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		Sprite exit = canvas.pSceneGUI.getSprite("exitButton");
		SceneSprite box = canvas.pSceneMsg;

		RaceRun.tap(canvas, exit);
		AppRun.until(() -> box.visible);
		assertEquals("Quit Now ? | QUIT", RaceRun.message(box));
		assertTrue(box.getSprite("btnYes").visible && box.getSprite("btnNo").visible && !box.getSprite("btnOk").visible);
		float stopped = app.playTime;
		long end = System.currentTimeMillis() + 300;
		AppRun.until(() -> System.currentTimeMillis() > end);
		assertEquals(stopped, app.playTime, 0);

		RaceRun.tap(canvas, box.getSprite("btnNo"));
		AppRun.until(() -> !box.visible && app.playTime > stopped + 0.2f);
		assertEquals(0, exit.status);

		RaceRun.tap(canvas, exit);
		AppRun.until(() -> box.visible);
		RaceRun.tap(canvas, box.getSprite("btnYes"));
		assertEquals("Action=gotoPage, templateName=VehicleMenu.txt", RaceRun.restartArgument(app));
	}
}
