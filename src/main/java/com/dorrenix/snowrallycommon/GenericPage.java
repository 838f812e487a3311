/*
 * Drives the game's menu and title pages as one canvas class whose behaviour branches on the name
 * of the loaded template. templateOnLoad binds the sprites, restores saved selections, and starts
 * music or the intro movie; for most templates it also starts rendering. templateOnUnload writes
 * the selections and settings back. While a page renders, preRender scrolls or blinks page
 * elements, and postRender passes each frame to the subclass's pageCoverAnimate. Mouse presses
 * change the track and vehicle indices held on the shared app object, refresh their previews, or
 * restart the application into a race.
 */
package com.dorrenix.snowrallycommon;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.Texture.TextureAnimationListener;
import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.logic.ScoreBoard;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.minifc.ministl.StrBuf;

public abstract class GenericPage extends GameCanvas implements TextureAnimationListener, Window.MouseListener {
	/**
	 * These are looked up again on every template load; when sprites 1 and 2 both exist,
	 * hyperlinks are deferred through nextPageName.
	 */
	public Sprite sptCover0, sptCover1, sptCover2;
	public String nextPageName = null;

	public GenericApp app;
	
	public GenericPage(GenericApp app) {
		this.app = app;
		pMouseListener = this;
		
		if (Application.languageTable != null) {
			disableBitmapFont = true;
		}
	}

	public void animationFinished(Texture requester) {
	}

	/**
	 * Chains the intro clips: on the last frame, the character at index 10 of the texture's file
	 * name is read as the current clip number n, and clip (n + 1) % 3 is loaded, so clip 2 is
	 * followed by clip 0. The old texture is removed first, and the new one is resized, rewound
	 * and set to play once with this page as its listener, which keeps the chain going.
	 */
	public void handleAnimationEvent(Texture requester, int currentSurfaceNo) {
		if (currentSurfaceNo == (requester.surfaceNum - 1)) {
			int previousIndex = requester.fileName.charAt(10) - '0';		// where the filename length is fixed and indicates the index number

			Sprite sptMovie = ((SceneSprite) getScene("SceneGUI")).getSprite("sptMovie");

			imageWarehouse.removeTexture(sptMovie.texture);
			sptMovie.texture = imageWarehouse.getTexture("/gui/movie", "" + ((previousIndex + 1) % 3) + ".gif", false);

			sptMovie.texture.resize(sptMovie.width, sptMovie.height);
			sptMovie.texture.switchTo(0);
			sptMovie.texture.pAnimationListener = this;
			sptMovie.texture.animationLooping = false;
		}
	}

	/**
	 * When both cover sprites are present, the link is only stored, not followed; otherwise the
	 * canvas's default handling runs.
	 */
	public void handleHyperLink(StrBuf link) {
		if (sptCover1 != null && sptCover2 != null) {
			nextPageName = link.toString();
		} else {
			super.handleHyperLink(link);
		}
	}

	public void handleMouseEvent(Window window, int event, int x, int y, int keyMask) {
		if (event == Window.MOUSE_STATUS_DOWN) {		// button pressed
			Sprite sprite = getCurrentPickedSprite();
			if (sprite != null) {
				StrBuf name = sprite.name;

				// Any name containing btnChangeTrack steps the index: the Up button moves back one
				// and any other match moves forward one. The result is wrapped to 0..TRACK_NUM - 1
				// before the preview is reloaded.
				if (name.indexOf("btnChangeTrack") != -1) {
					app.trackNo += name.equals("btnChangeTrackUp") ? -1 : 1;
					app.trackNo = MathUtil.wrap(app.trackNo, 0, app.TRACK_NUM - 1);

					loadTrackPreview(app.trackNo);
				} else if (name.indexOf("btnChangeVehicle") != -1) {
					app.vehicleNo += name.equals("btnChangeVehicleUp") ? -1 : 1;
					app.vehicleNo = MathUtil.wrap(app.vehicleNo, 0, app.VEHICLE_NUM - 1);

					loadVehiclePreview(app.vehicleNo);
				} else if (name.equals("btnStartGame")) {
					// The player name is read before the template is unloaded. The restart string
					// then carries name, vehicle and track, e.g. "Action=startGame, PlayerName=P1,
					// Vehicle=1, Track=2".
					stopRender();
					String playerName = getSprite("txtPlayerName").getText().toString();
					unloadTemplate();
					Application.restart("Action=startGame, PlayerName=" + playerName + ", Vehicle=" + app.vehicleNo + ", Track=" + app.trackNo);
				} else if (name.equals("btnExit")) {
					Application.exit();
				}
			}
		}
	}

	public abstract void pageCoverAnimate(float elapsedTime);

	public void postRender(float elapsedTime) {		
		pageCoverAnimate(elapsedTime);
	}

	public void preRender(float elapsedTime) {
		String templateName = getTemplateName();

		// The prompt scene moves up each frame. Once it is wholly above the top edge (y below
		// minus its own height), it jumps to the canvas height and re-enters from the bottom.
		if (templateName.indexOf("back.txt") != -1) {
			SceneSprite gui = (SceneSprite) getScene("scenePrompt");

			// Scroll speed scales with frame time but never drops below 1 pixel, so a very
			// short frame cannot stall the scroll.
			int step = (int) (Desktop.virtualToDesktop(28) * elapsedTime);
			if (step <= 0) {
				step = 1;
			}

			gui.y -= step;
			if (gui.y < -gui.height) {
				gui.y = height;
			}
		} else if (templateName.indexOf("VehicleMenu.txt") != -1) {
			SceneSprite sceneGUI = (SceneSprite) getScene("SceneGUI");
			Sprite sptPrompt = sceneGUI.getSprite("sptUnavailable");

			if (sptPrompt.visible) {
				// Red while sin(blinkTime * 8) > -0.2, white otherwise. This is more than half of
				// each cycle of about 0.79 seconds. The phase advances only while the
				// prompt is visible.
				sptPrompt.color = (MathUtil.sin(blinkTime * 8.0f) > -0.2f) ? Color.getColor(128, 0, 0) : 0xFFFFFF;
				blinkTime += elapsedTime;
			}
		}
	}

	/**
	 * The cover and scoreboard branches return early, so those two templates skip the startRender
	 * call at the end.
	 */
	public void templateOnLoad() {
		sptCover0 = getSprite("sptCover0");
		sptCover1 = getSprite("sptCover1");
		sptCover2 = getSprite("sptCover2");

		String templateName = getTemplateName();
		if (templateName.indexOf("cover.txt") != -1) {
			StrBuf text = ((SceneSprite) getScene("sceneGUI")).getSprite("txtVerion").getText();
			text.set("Version 1.2");
			
			if (app.isTrial) {
				text.append(" (Trial Version)");
			}
			return;
		} else if (templateName.indexOf("intro.txt") != -1) {
			Sprite sptMovie = ((SceneSprite) getScene("SceneGUI")).getSprite("sptMovie");

			// The intro starts at clip 0 and plays once with this page as its listener, which
			// hands the next clip to handleAnimationEvent.
			sptMovie.texture = imageWarehouse.getTexture("/gui/", "movie0.gif", false);
			sptMovie.texture.resize(sptMovie.width, sptMovie.height);
			sptMovie.texture.switchTo(0);

			sptMovie.texture.pAnimationListener = this;
			sptMovie.texture.animationLooping = false;
			
			Sound titleMusic = getSound("titleMusic");
			Application.speaker.loopSound(titleMusic);
		} else if (templateName.indexOf("VehicleMenu.txt") != -1) {
			// The blink phase restarts, and both indices are read from the template's saved
			// properties with 0 as the default, so the last choice made on this menu comes back.
			blinkTime = 0;
			SceneSprite sceneGUI = (SceneSprite) getScene("SceneGUI");

			Properties template = getTemplate();
			app.trackNo = template.getPropertyInt("trackSelected", 0);
			app.vehicleNo = template.getPropertyInt("vehicleSelected", 0);

			loadTrackPreview(app.trackNo);
			loadVehiclePreview(app.vehicleNo);
		} else if (templateName.indexOf("PlayerMenu.txt") != -1) {
			loadTrackPreview(app.trackNo);
			loadVehiclePreview(app.vehicleNo);
		} else if (templateName.indexOf("back.txt") != -1) {
			Sound titleMusic = getSound("titleMusic");
			Application.speaker.loopSound(titleMusic);
		} else if (templateName.indexOf("scoreboard.txt") != -1) {
			// The score column title depends on the game name: one game labels it as time, the
			// others as speed. The keys name, score and date pair with the three titles, and the
			// current track name is passed to the board.
			boolean useTime = app.gameName.equals("Snow Rally Canada");
			String[] keys = {"name","score","date"};	
			String[] titles = new String[3];
			titles[0] = Application.getTextFromLT("RACER", "Racer");
			titles[1] = useTime ? Application.getTextFromLT("SCORE", "Time") : Application.getTextFromLT("SCORE", "Spd(km/h)");
			titles[2] = Application.getTextFromLT("DATE", "Date");
			
			SceneSprite sceneGUI = (SceneSprite) getScene("SceneGUI");
			String trackName = app.trackNames[app.trackNo];
			sceneGUI.getSprite("sptScoreTitle").setText(trackName);
			ScoreBoard.initDisplay(sceneGUI.getSprite("sptScoreBox"), 3, keys, titles, null, trackName, "---");
			return;
		}

		startRender();
	}

	public void templateOnUnload() {
		String templateName = getTemplateName();
		Properties template = getTemplate();

		// Saves the menu state into the template, which is what templateOnLoad reads back on the
		// next visit.
		if (templateName.indexOf("VehicleMenu.txt") != -1) {
			SceneSprite sceneGUI = (SceneSprite) getScene("SceneGUI");
			template.setPropertyAttribute("txtPlayerName", "text", sceneGUI.getSprite("txtPlayerName").getText().toString());
			template.setProperty("trackSelected", String.valueOf(app.trackNo));
			template.setProperty("vehicleSelected", String.valueOf(app.vehicleNo));
			saveTemplate();
		} else if (templateName.indexOf("gsetting") != -1) {
			// Sound is switched on only when the soundEffect option's selected attribute is 0.
			Application.speaker.setSwitch(template.getPropertyAttributeInt("soundEffect", "selected") == 0);
		} else if (templateName.indexOf("scoreboard") != -1) {
			SceneSprite sceneGUI = (SceneSprite) getScene("SceneGUI");
			// Releases the display that ScoreBoard.initDisplay set up in templateOnLoad.
			ScoreBoard.uninitDisplay(sceneGUI.getSprite("sptScoreBox"));
		}
	}

	/**
	 * Drives the blink of the unavailable prompt; it is reset on each vehicle-menu load and
	 * advances only while the prompt shows.
	 */
	private float blinkTime;

	/**
	 * Removes the previous texture from the warehouse before loading the track image, sizing it to
	 * the sprite and updating the label. In trial mode, only the track named
	 * strAvailableTrackInTrial shows the start button; every other track hides it and shows the
	 * unavailable prompt. Outside trial mode, visibility is left as it was.
	 */
	private void loadTrackPreview(int trackNo) {
		SceneSprite sceneGUI = (SceneSprite) getScene("SceneGUI");
		Sprite sptTrackPreview = sceneGUI.getSprite("sptTrackPreview");

		if (sptTrackPreview.texture != null) {
			imageWarehouse.removeTexture(sptTrackPreview.texture);
		}

		String trackName = app.trackNames[trackNo];
		Texture texture = imageWarehouse.getTexture("/scenes/", trackName + ".gif", false);
		texture.resize(sptTrackPreview.width, sptTrackPreview.height);
		sptTrackPreview.texture = texture;

		sceneGUI.getSprite("txtTrackName").setText(trackName);

		if (app.isTrial) {
			if (trackName.equals(app.strAvailableTrackInTrial)) {
				sceneGUI.getSprite("sptUnavailable").visible = false;
				sceneGUI.getSprite("btnStartGame").visible = true;
			} else {
				sceneGUI.getSprite("sptUnavailable").visible = true;
				sceneGUI.getSprite("btnStartGame").visible = false;
			}
		}
	}

	/**
	 * Does the same swap for the vehicle preview and its label, with no trial restriction.
	 */
	private void loadVehiclePreview(int vehicleNo) {
		SceneSprite sceneGUI = (SceneSprite) getScene("SceneGUI");
		Sprite sptVehiclePreview = sceneGUI.getSprite("sptVehiclePreview");

		if (sptVehiclePreview.texture != null) {
			imageWarehouse.removeTexture(sptVehiclePreview.texture);
		}

		String vehicleName = app.vehicleNames[vehicleNo];
		Texture texture = imageWarehouse.getTexture("/vehicle/", vehicleName + ".gif", false);
		texture.resize(sptVehiclePreview.width, sptVehiclePreview.height);
		sptVehiclePreview.texture = texture;

		sceneGUI.getSprite("txtVehicleName").setText(vehicleName);
	}
}
