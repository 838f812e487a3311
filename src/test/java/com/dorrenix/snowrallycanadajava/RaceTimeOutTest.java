/*
 * Starts a race and sets the app's play time just under the trial limit, then waits for the box
 * that follows. It checks the box's text, that only OK is offered, and where OK leads.
 */
package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class RaceTimeOutTest {
	/** Past 120 s of play the trial's race ends with an OK box, and OK returns to the vehicle menu. */
	@Test
	public void pastTheTrialsPlayTimeOkReturnsToTheVehicleMenu() {
		App app = RaceRun.start();
		Canvas canvas = (Canvas) app.canvas;
		AppRun.until(() -> canvas.raceStarted);
		SceneSprite box = canvas.pSceneMsg;
		// At 119.5 s, half a second of play reaches 120 s, so the box comes soon after the race
		// starts.
		app.playTime = 119.5f;
		AppRun.until(() -> box.visible);
		assertEquals("Trial Times Out.\nThank you for playing! | TIME_OUT", RaceRun.message(box));
		assertTrue(box.getSprite("btnOk").visible && !box.getSprite("btnYes").visible);

		tap(canvas, "btnOk");
		assertEquals("Action=gotoPage, templateName=VehicleMenu.txt", AppRun.restartArgument(app));
	}
}
