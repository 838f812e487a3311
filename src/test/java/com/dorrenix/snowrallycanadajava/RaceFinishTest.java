package com.dorrenix.snowrallycanadajava;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.stubs.HostTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HostTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class RaceFinishTest {
	/**
	 * After the countdown, a car on its last lap driven with UP over the line finishes: the box
	 * names the stage, and OK records the time under the player's name for British Columbia and
	 * restarts into that track's scoreboard.
	 */
	@Test
	public void aRaceDrivenToTheFinishRecordsItsTime() {
		App app = RaceRun.start();
		Canvas canvas = (Canvas) app.canvas;
		Sprite navigator = canvas.pSceneGUI.getSprite("txtNavigator");
		List<String> countdown = new ArrayList<>();
		AppRun.until(() -> {
			boolean started = canvas.raceStarted;
			String shown = navigator.getText().toString();
			if (!shown.isEmpty() && !countdown.contains(shown))
				countdown.add(shown);
			return started;
		});
		assertEquals(List.of("3", "2", "1", "GO!"), countdown);

		canvas.pMyVehicle.leftLaps = 1;
		canvas.pMyVehicle.checkpointPassed = 4;
		RaceRun.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		SceneSprite box = canvas.pSceneMsg;
		AppRun.until(() -> box.visible);
		assertEquals("Stage British Columbia finished. | FINISH_RACE", RaceRun.message(box));
		int seconds = (int) (canvas.pMyVehicle.totalTime + 0.5f);
		RaceRun.tap(canvas, box.getSprite("btnOk"));
		assertEquals("Action=gotoPage, templateName=scoreboard.txt, Track=1", RaceRun.restartArgument(app));

		SceneSprite scene = new SceneSprite(0, 0, 240, 120, -1, null, 0, 14, 0, 0, 0);
		Sprite scores = new Sprite(0, 0, 240, 120);
		scene.addGroup("scores", scores);
		ScoreBoard.initDisplay(scores, 3, new String[] {"name", "score", "date"}, new String[] {"", "", ""}, null, "British Columbia", "---");
		assertEquals("Tester " + String.format("%02d:%02d", seconds / 60, seconds % 60),
				((Sprite) scene.groups.elementAt(4)).getText() + " " + ((Sprite) scene.groups.elementAt(5)).getText());
	}
}
