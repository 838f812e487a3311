/*
 * Abstract application base that, on creation, loads the language table and sound setting, builds
 * the race canvas and menu page supplied by the subclass, and then either shows the cover page or
 * queues processCommandLine when a command line was given. The command line carries state as
 * comma-separated key=value pairs. quitRace writes such a string into Application.restart to pick
 * the next page, and startGame hides the page and hands track, vehicle and player to the canvas.
 * prepareQuitRace stops the canvas and sounds so quitRace can switch back to the page.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.gameengine.gui.InputPad;
import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.Attributes;
import com.dorrenix.minifc.ministl.OsUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.minifc.ministl.StrBuf;

public abstract class GenericApp extends Application {

	// ==============================<< Static >>===============================
	// =============================<< Constants >>============================
	static {
		OsUtil.legacyApplicationSupport = true;
	}

	/**
	 * Status codes for quitRace; only FINISH_RACE records a score, and any other value returns to
	 * the vehicle menu.
	 */
	public static final int QUIT_RACE = 0;
	public static final int FINISH_RACE = 1;
	public static final int FINISH_DEMO = 2;

	// =============================<< Members >>==============================
	public int graphicsEngineType;
	public boolean isTrial;
	public GenericCanvas canvas;
	public GenericPage page;
	public float playTime;
	public String playerName;
	public int vehicleNo;
	public String[] vehicleNames;
	public String gameName;
	public int TRACK_NUM;
	public int VEHICLE_NUM;
	public String[] trackNames;
	public int trackNo;
	public String strAvailableTrackInTrial;
	public boolean isInExercise;

	// ==============================<< Methods >>===============================
	public abstract GenericCanvas createCanvas( GenericApp app );

	public abstract GenericPage createPage( GenericApp app );

	@Override
	public void onCreate() {
		graphicsEngineType = 2; // OpenGL
		setLanguageTable( "/gui/", "LanguageTable.txt" );
		// Trial mode is inferred from a missing scene resource: if it is not packaged, isTrial is
		// true.
		isTrial = !checkResourceExistence( "/scenes/sceneX.properties" );
		InputPad.init( "/gui/", 0,
				"inputpad.gif", "btn.gif", "btnBig.gif" );

		Properties properties = new Properties();
		properties.load( "/gui/", "gsetting.txt" );
		// Sound effects are switched on only when the soundEffect "selected" attribute is 0.
		speaker.setSwitch( properties.getPropertyAttributeInt( "soundEffect",
				"selected" ) == 0 );
		properties.clear();

		canvas = createCanvas( this );
		canvas.create();
		// The canvas is created hidden; startGame makes it visible and gives it focus.
		canvas.visible = false;

		page = createPage( this );
		page.create();

		// The command line is kept in a field for processCommandLine; with none, the cover
		// template is shown at once.
		commandLine = Application.getCommandLine();
		if (commandLine == null || commandLine.length() == 0) {
			page.loadTemplate( "/gui/", "cover.txt" );
			page.setFocus();
			page.startRender();
		} else{
			Application.callSerially( new Runnable() {
				public final void run() {
					processCommandLine( GenericApp.this );
				}
			}, null );
		}
	}
	
	private String commandLine;
	
	@Override
	public void preCreate() {
		String cmdLine = Application.getCommandLine();
		// Desktop double buffering is turned off only when the launch command contains
		// Action=startGame.
		boolean startGame = cmdLine!=null && cmdLine.indexOf( "Action=startGame" )!=-1;
		Application.desktop._isDoubleBuffered = !startGame;
	}

	static void processCommandLine( GenericApp thiz ) {
		StrBuf cmdLine = StrBuf.newInstance( thiz.commandLine );
		Attributes attrs = new Attributes();
		// For example, "Action=gotoPage, templateName=scoreboard.txt, Track=2" sets trackNo to 2
		// and then loads the scoreboard template.
		attrs.load( cmdLine, ',', '=' );
		String action = attrs.getAttributeString( "Action" );
		if (action != null) {
			if (action.equals( "startGame" )) {
				thiz.playerName = attrs.getAttributeString( "PlayerName" );
				thiz.vehicleNo = attrs.getAttributeInt( "Vehicle" );
				thiz.trackNo = attrs.getAttributeInt( "Track" );
				thiz.startGame( thiz.trackNo, thiz.vehicleNo, thiz.playerName );
			} else if (action.equals( "gotoPage" )) {
				String templateName = attrs.getAttributeString( "templateName" );
				// The Track value is read only for the scoreboard page, so that page sees the
				// trackNo that quitRace put into the command line.
				if (templateName.indexOf( "scoreboard.txt" ) != -1) {
					thiz.trackNo = attrs.getAttributeInt( "Track" );
				}
				thiz.page.loadTemplate( "/gui/", templateName );
				thiz.page.setFocus();
				thiz.page.startRender();
			}
		}

		// Both helpers are released whatever the action was, including a missing or unknown one.
		cmdLine.destruct();
		attrs.clear();
	}

	public void prepareQuitRace() {
		canvas.stopRender();
		speaker.stopAllSounds();
		canvas.initialized = false;
		canvas.visible = false;
	}

	public void quitRace( int status ) {
		// The finish time is read from the player's vehicle before switching back to the page.
		float timeInSeconds = canvas.pMyVehicle.totalTime;

		page.visible = true;
		page.setFocus();

		if (status == FINISH_RACE) {
			int score;
			// The Canada game scores rounded seconds; others score 680 divided by the time,
			// rounded, e.g. 40 s gives 17.0 + 0.5 truncated to 17, and 85 s gives 8.
			if (gameName.equals( "Snow Rally Canada" ))
				score = (int) (timeInSeconds + 0.5f);
			else
				score = (int) (680f / timeInSeconds + 0.5f);
			ScoreBoard.addNewScore( playerName, score, null, null,
					trackNames[trackNo] );
			Application.restart( "Action=gotoPage" + ", templateName="
					+ "scoreboard.txt, Track=" + trackNo );
		} else
			Application.restart( "Action=gotoPage"
					+ ", templateName=VehicleMenu.txt" );
		page.startRender();
	}

	public void startGame( int trackNo, int vehicleNo, String playerName ) {
		this.playerName = playerName;

		// The page is stopped, hidden and its template unloaded before the canvas takes focus and
		// starts rendering.
		if (page != null) {
			page.stopRender();
			page.visible = false;
			page.unloadTemplate();
		}

		// pScene3D is cleared before init, so init runs with no scene left from a previous race.
		canvas.pScene3D = null;
		canvas.visible = true;
		canvas.setFocus();
		canvas.init( trackNo, vehicleNo, this.playerName );
		canvas.startRender();
	}
}
