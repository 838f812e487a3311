/*
 * Sets up the Canada edition of the snow rally game. onCreate fills in the game name, trial track,
 * track and vehicle counts and name lists, configures the score board, then runs the generic
 * startup. The app also serves as the score board's field formatter, and its create methods supply
 * this edition's own canvas and page.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.gameengine.logic.ScoreBoard.FieldFormatListener;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.GenericCanvas;
import com.dorrenix.snowrallycommon.GenericPage;

public class App extends GenericApp implements FieldFormatListener {
	public GenericCanvas createCanvas(GenericApp app) {
		return new Canvas(app);
	}
	
	public GenericPage createPage(GenericApp app) {
		return new Page(app);
	}
	
	public void formatField(String keyword, StrBuf dest) {
		if (keyword.equals("score")) {
			// The buffer's text is read as whole seconds and rewritten as mm:ss. For 125, min is 2
			// and sec is 5, giving "02:05". Minutes have no upper cap, so 6000 gives "100:00".
			int score = dest.parseInt();
			int min = score / 60;
			int sec = score - min * 60;
			dest.setLength(0);
			if (min < 10) dest.append("0");
			dest.append(min);
			dest.append(":");
			if (sec < 10) dest.append("0");
			dest.append(sec);
		}
	}
	
	public void onCreate() {	
		gameName = "Snow Rally Canada";
		strAvailableTrackInTrial = "British Columbia";		
		TRACK_NUM = 8;
		VEHICLE_NUM = 8;
		trackNames = new String[] {
			"Alberta",
			"British Columbia",
			"New Brunswick",
			"Newfoundland",
			"Nova Scotia",
			"Ontario",
			"Quebec",
			"Yukon"
		};
		vehicleNames = new String[] {
			"Cheetah",
			"Goshawk",
			"Oxygen",
			"Pyrostar",
			"Rocky",
			"Snowbird",
			"Stallion",
			"Thunder"
		};
		
		// Passes 5 on desktops under 200 high and 6 otherwise.
		ScoreBoard.init(Desktop.height < 200 ? 5 : 6, false);
		ScoreBoard.pFieldFormatListener = this;

		// The edition fields and score board are set before the generic startup runs.
		super.onCreate();
	}
}
