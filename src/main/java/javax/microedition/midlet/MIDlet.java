package javax.microedition.midlet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Process;

/**
 * J2ME life cycle over an Android activity: onCreate(Bundle) calls createApp, onResume startApp,
 * onPause pauseApp and onDestroy destroyApp.
 */
public abstract class MIDlet extends Activity {
	public static AssetManager assetManager;
	public static Activity currentActivity;

	/** While set, the view paints nothing and the message loop finishes the activity on exit. */
	public boolean _isExitingForRestart;

	private AlertDialog waitingBox;

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void resumeApp();

	protected abstract void destroyApp(boolean unconditional);

	protected abstract void createApp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		assetManager = getAssets();
		currentActivity = this;
		createApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseApp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyApp(true);
	}

	/**
	 * The process ends: the message loop and the desktop live in statics, so the next start, a
	 * restart included, needs a fresh process.
	 */
	public void notifyDestroyed() {
		Process.killProcess(Process.myPid());
	}

	/**
	 * A modal box with the message over the screen. This and the two below may be called from any
	 * thread; the box is handled on the UI thread.
	 */
	public void openWaitingBox(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (waitingBox == null) {
					waitingBox = new AlertDialog.Builder(MIDlet.this).setMessage(msg)
							.setCancelable(false).create();
				} else {
					waitingBox.setMessage(msg);
				}
				waitingBox.show();
			}
		});
	}

	public void setWaitingBoxMessage(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (waitingBox != null)
					waitingBox.setMessage(msg);
			}
		});
	}

	public void closeWaitingBox() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (waitingBox != null)
					waitingBox.dismiss();
			}
		});
	}
}
