package com.dorrenix.snowrallycanadajava;

import android.content.Intent;

import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.miniawt.AppRun;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A race on British Columbia started by the command line that the vehicle menu's Start restarts
 * with.
 */
class RaceRun {
	/** Starts the race and waits until the countdown runs. */
	static App start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), App.class);
		intent.putExtra("ACTIVITY_ARGUMENT", "Action=startGame, PlayerName=Tester, Vehicle=0, Track=1");
		App app = Robolectric.buildActivity(App.class, intent).setup().get();
		AppRun.until(() -> app.canvas.initialized);
		return app;
	}

	/** The message box's text and context, e.g. "Quit Now ? | QUIT". */
	static String message(SceneSprite box) {
		return box.getSprite("txtMessage").getText() + " | " + box.getSprite("txtContext").getText();
	}
}
