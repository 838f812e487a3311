/*
 * Adds timed scores to a record-store score board for two boards, then re-inits it from storage
 * and reads the rows that initDisplay lays out into sprites. This checks ranking by lowest time,
 * the row limit, a stable order for ties, empty-row filler and the field format listener.
 */
package com.dorrenix.minifc.gameengine;

import static org.junit.Assert.assertEquals;

import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.stubs.HostTestRunner;

import android.app.Activity;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostTestRunner.class)
public class ScoreBoardTest {
	private static final String[] KEYS = {"name", "score", "date"};

	@Before
	public void setUp() {
		// RecordStore files live under this activity's files directory; deleting every store gives
		// each run an empty board.
		MIDlet.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		RecordStore.deleteAllRecordStores();
		// Prefixing 's' to scores shows in the output that the listener formatted the field.
		ScoreBoard.pFieldFormatListener = new ScoreBoard.FieldFormatListener() {
			public void formatField(String keyword, StrBuf dest) {
				if (keyword.equals("score")) {
					String seconds = dest.toString();
					dest.setLength(0);
					dest.append("s" + seconds);
				}
			}
		};
	}

	/**
	 * The texts initDisplay shows for the board, row by row, each after a '|', with dates as
	 * "date"; the cells are removed again afterwards.
	 */
	private static String display(String board) {
		SceneSprite scene = new SceneSprite(0, 0, 240, 320, -1, null, 0xFFFF00, 14, 0, 0, 0);
		Sprite box = new Sprite(0, 0, 240, 120);
		scene.addGroup("box", box);
		ScoreBoard.initDisplay(box, 3, KEYS, new String[] {"Racer", "Time", "Date"}, null, board, "---");
		StringBuffer shown = new StringBuffer();
		// Group 0 is the box itself, so the cells start at 1.
		for (int i = 1; i < scene.groups.size; i++) {
			String text = ((Sprite) scene.groups.elementAt(i)).getText().toString();
			// Dates vary by day, so any dd/dd/dd text is replaced with a fixed word.
			shown.append('|').append(text.matches("\\d\\d/\\d\\d/\\d\\d") ? "date" : text);
		}
		ScoreBoard.uninitDisplay(box);
		assertEquals(1, scene.groups.size);
		return shown.toString();
	}

	@Test
	public void lowerTimesRankFirstAndOnlyTheBestStayAfterAReload() {
		ScoreBoard.init(3, false);
		ScoreBoard.addNewScore("A", 90, null, null, "Yukon");
		ScoreBoard.addNewScore("B", 70, null, null, "Yukon");
		ScoreBoard.addNewScore("C", 80, null, null, "Yukon");
		ScoreBoard.addNewScore("D", 100, null, null, "Yukon");
		// E ties B at 70 but comes later, so it ranks after B.
		ScoreBoard.addNewScore("E", 70, null, null, "Yukon");
		ScoreBoard.addNewScore("F", 50, null, null, "Quebec");

		// A fresh init reloads from storage: Yukon keeps B, E and C (70, 70, 80), and A and D drop
		// out.
		ScoreBoard.init(3, false);
		assertEquals("|Racer|Time|Date|B|s70|date|E|s70|date|C|s80|date", display("Yukon"));
		// Quebec has one score, so its two empty rows show the "---" filler in each cell.
		assertEquals("|Racer|Time|Date|F|s50|date|---|---|---|---|---|---", display("Quebec"));
	}
}
