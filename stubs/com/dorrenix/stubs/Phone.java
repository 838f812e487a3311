package com.dorrenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.dorrenix.snowrallycanadajava.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the phone: one app process. It starts App with the command line in the state file,
 * then follows the script from the line the state file names. When the app restarts itself, the
 * alarm is fired, AppRestarter names the next activity, and the state file hands its argument and
 * the next script line to a fresh process (stubs/start.sh); the app's files are carried over.
 * Script lines: wait SECONDS | press KEY | hold KEY | release KEY | tap X Y | touch X Y | lift X Y |
 * drag X1 Y1 X2 Y2 | menu TITLE | shot NAME.png | pause | resume | size W H; KEY is an Android key
 * name (DPAD_LEFT, J); touch puts a finger down and keeps it there until lift.
 */
@RunWith(HostTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class Phone {
	private Path dir = Path.of(System.getProperty("phone.dir", "target/phone"));
	private ActivityController<App> controller;
	private Activity activity;

	@Test
	public void run() throws Exception {
		List<String> state = Files.readAllLines(dir.resolve("state"));
		String argument = state.get(0).isEmpty() ? null : state.get(0).substring(1);
		int line = Integer.parseInt(state.get(1));
		List<String> script = Files.readAllLines(Path.of(System.getProperty("phone.script")));
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric's media player plays only sources it is told of. Every sound lasts ten minutes:
		// at each turn of a looping sound the player doubles its pending playback events, so a
		// race's looping music, a second long, flooded the main looper within 15 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		copy(dir.resolve("files"), context.getFilesDir().toPath());

		Intent intent = new Intent(context, App.class);
		if (argument != null)
			intent.putExtra("ACTIVITY_ARGUMENT", argument);
		System.out.println("[phone] start App" + (argument != null ? " with \"" + argument + "\"" : ""));
		controller = Robolectric.buildActivity(App.class, intent).setup();
		activity = controller.get();
		idle(1);
		String next = ended();
		for (; next == null && line < script.size(); line++) {
			String step = script.get(line).trim();
			if (step.isEmpty() || step.startsWith("#"))
				continue;
			System.out.println("[phone] " + step);
			int space = step.indexOf(' ');
			perform(space < 0 ? step : step.substring(0, space), space < 0 ? "" : step.substring(space + 1).trim());
			next = ended();
		}
		if (next == null) {
			System.out.println("[phone] the script has ended");
			controller.pause().stop().destroy();
			next = "end";
		}
		copy(context.getFilesDir().toPath(), dir.resolve("files"));
		Files.write(dir.resolve("state"), List.of(next, String.valueOf(line)), StandardCharsets.UTF_8);
	}

	private void perform(String command, String args) throws IOException {
		String[] a = args.split("\\s+");
		switch (command) {
		case "wait":
			idle(Float.parseFloat(a[0]));
			break;
		case "press":
			key(KeyEvent.ACTION_DOWN, a[0]);
			key(KeyEvent.ACTION_UP, a[0]);
			break;
		case "hold":
			key(KeyEvent.ACTION_DOWN, a[0]);
			break;
		case "release":
			key(KeyEvent.ACTION_UP, a[0]);
			break;
		case "tap":
			touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
			touch(MotionEvent.ACTION_UP, a[0], a[1]);
			break;
		case "touch":
			touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
			break;
		case "lift":
			touch(MotionEvent.ACTION_UP, a[0], a[1]);
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
			for (int i = 1; i <= 4; i++)
				touch(MotionEvent.ACTION_MOVE, String.valueOf(lerp(a[0], a[2], i)), String.valueOf(lerp(a[1], a[3], i)));
			touch(MotionEvent.ACTION_UP, a[2], a[3]);
			break;
		case "menu":
			RoboMenu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getTitle().toString().equals(args))
					activity.onOptionsItemSelected(item);
			}
			break;
		case "shot":
			Bitmap screen = ShadowScreenSurfaceView.screen();
			if (screen == null || desktopDrawnByOpenGL()) {
				// Nothing is drawn on the screen while OpenGL, which the stand-in does not render, owns it.
				screen = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
				System.out.println("[phone] the screen is OpenGL's: the stand-in renders nothing, so the shot is blank");
			}
			File file = dir.resolve("shots").resolve(args).toFile();
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("[phone] screenshot " + file.getAbsolutePath());
			break;
		case "pause":
			controller.pause();
			break;
		case "resume":
			controller.resume();
			break;
		case "size":
			RuntimeEnvironment.setQualifiers("w" + a[0] + "dp-h" + a[1] + "dp");
			controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
			break;
		default:
			System.out.println("[phone] unknown step: " + command);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean desktopDrawnByOpenGL() {
		return !com.dorrenix.minifc.miniawt.Application.desktop._isDoubleBuffered;
	}

	private static float lerp(String from, String to, int i) {
		float f = Float.parseFloat(from);
		return f + (Float.parseFloat(to) - f) * i / 4;
	}

	private void key(int action, String name) {
		activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + name)));
	}

	private void touch(int action, String x, String y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** Lets the app run for the given seconds of real time, the main looper idling, until it finishes. */
	private void idle(float seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (activity != null && activity.isFinishing())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Null while the app runs; once the activity finishes, the next process's argument line
	 * ("=" + argument) when a restart alarm is set, or "end" when the app has exited.
	 */
	private String ended() {
		if (!activity.isFinishing())
			return null;
		idle(0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		controller.pause().stop().destroy();
		if (alarm == null) {
			System.out.println("[phone] the app has exited");
			return "end";
		}
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		String argument = next.getStringExtra("ACTIVITY_ARGUMENT");
		System.out.println("[phone] restart: " + next.getComponent().getClassName() + " with \"" + argument + "\"");
		return "=" + (argument == null ? "" : argument);
	}

	private static void copy(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from))
			return;
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
