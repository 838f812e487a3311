/*
 * Stores one score for British Columbia, then starts the App with a gotoPage command line for
 * track 1 and reads the scoreboard rows. The first row holds the stored name and time, and the
 * second holds the empty placeholders.
 */
package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.show;
import static com.dorrenix.snowrallycanadajava.MenuInput.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class ScoreboardCommandLineTest {
	/** Started with a gotoPage command line, the scoreboard shows that track's stored times as mm:ss. */
	@Test
	public void gotoPageShowsTheTracksTimes() {
		MIDlet.currentActivity = Robolectric.buildActivity(Activity.class).get();
		// ScoreBoard.init runs before addNewScore, so the score goes into a board that has been
		// set up.
		ScoreBoard.init(6, false);
		ScoreBoard.addNewScore("Ann", 95, null, null, "British Columbia");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), App.class);
		intent.putExtra("ACTIVITY_ARGUMENT", "Action=gotoPage, templateName=scoreboard.txt, Track=1");
		GenericPage page = Robolectric.buildActivity(App.class, intent).setup().get().page;
		// Waits for both the title and the second cell of row 2, so the rows are filled before
		// they are read.
		show(() -> text(page, "sptScoreTitle").equals("British Columbia") && page.getSprite("sptScoreBox.2.1") != null);
		assertEquals(page, Application.desktop.getFocusedWindow());
		// 95 seconds shows as 01:35, and a row with no score shows "---" for both name and time.
		assertEquals("Ann 01:35 | --- ---", text(page, "sptScoreBox.1.0") + " " + text(page, "sptScoreBox.1.1") + " | "
				+ text(page, "sptScoreBox.2.0") + " " + text(page, "sptScoreBox.2.1"));
	}
}
