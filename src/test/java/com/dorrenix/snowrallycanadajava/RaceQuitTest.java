/*
 * Starts a race and holds UP so the car moves, then opens the quit box twice through the exit
 * button. The first time it answers No and checks that play time goes on. The second time it
 * answers Yes and reads the argument the app restarts with.
 */
package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.key;
import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class RaceQuitTest {
	/** The exit button asks "Quit Now ?" and stops the race; No goes on racing, Yes returns to the vehicle menu. */
	@Test
	public void quitNoGoesOnRacingAndYesReturnsToTheVehicleMenu() {
		App app = RaceRun.start();
		Canvas canvas = (Canvas) app.canvas;
		AppRun.until(() -> canvas.raceStarted);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		SceneSprite box = canvas.pSceneMsg;

		tap(canvas, "exitButton");
		AppRun.until(() -> box.visible);
		assertEquals("Quit Now ? | QUIT", RaceRun.message(box));
		assertTrue(box.getSprite("btnYes").visible && box.getSprite("btnNo").visible && !box.getSprite("btnOk").visible);
		// playTime is read once the box shows; if it is still equal after 300 ms, the race clock
		// is stopped.
		float stopped = app.playTime;
		AppRun.sleep(300);
		assertEquals(stopped, app.playTime, 0);

		tap(canvas, "btnNo");
		AppRun.until(() -> !box.visible && app.playTime > stopped + 0.2f);
		// After No, the exit button's status is back at 0 before it is tapped a second time.
		assertEquals(0, canvas.getSprite("exitButton").status);

		tap(canvas, "exitButton");
		AppRun.until(() -> box.visible);
		tap(canvas, "btnYes");
		assertEquals("Action=gotoPage, templateName=VehicleMenu.txt", AppRun.restartArgument(app));
	}
}
