/*
 * Builds the options menu on a started app and stores a score. It then selects the menu's two
 * items in turn: clearing deletes the stores while the activity keeps running, and exit finishes
 * the activity.
 */
package com.dorrenix.snowrallycanadajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.stubs.HostTestRunner;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

@RunWith(HostTestRunner.class)
public class OptionsMenuTest {
	/** "Clear App. Data" deletes the stores (scores, saved pages) and goes on; "Exit Immediately" ends the app. */
	@Test
	public void clearDataDeletesTheStoresAndExitEndsTheApp() {
		App app = AppRun.start().get();
		// The score gives the clear item a store to delete.
		ScoreBoard.addNewScore("A", 90, null, null, "Yukon");
		RoboMenu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		MenuItem exit = menu.getItem(0), clear = menu.getItem(1);
		assertEquals("Exit Immediately | Clear App. Data", exit.getTitle() + " | " + clear.getTitle());

		assertTrue(app.onOptionsItemSelected(clear));
		assertNull(RecordStore.openRecordStore("S:Yukon", false));
		// Exit is selected last, since after it the activity is finishing.
		assertFalse(app.isFinishing());
		assertTrue(app.onOptionsItemSelected(exit));
		assertTrue(app.isFinishing());
	}
}
