package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.key;
import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.stubs.HostTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class RaceFinishTest {
	/**
	 * After the countdown, a car on its last lap driven with UP over the line finishes: the box
	 * names the stage, and OK records the time under the player's name for British Columbia and
	 * restarts into that track's scoreboard.
	 */
	@Test
	public void aRaceDrivenToTheFinishRecordsItsTime() throws Exception {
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
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		SceneSprite box = canvas.pSceneMsg;
		AppRun.until(() -> box.visible);
		assertEquals("Stage British Columbia finished. | FINISH_RACE", RaceRun.message(box));
		int seconds = (int) (canvas.pMyVehicle.totalTime + 0.5f);
		tap(canvas, "btnOk");
		assertEquals("Action=gotoPage, templateName=scoreboard.txt, Track=1", AppRun.restartArgument(app));

		// the board's record: the number of entries, then name, score and date each
		DataInputStream entry = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("S:British Columbia", false).getRecord(1)));
		assertEquals("1 Tester " + seconds, entry.readInt() + " " + entry.readUTF() + " " + entry.readInt());
	}
}
