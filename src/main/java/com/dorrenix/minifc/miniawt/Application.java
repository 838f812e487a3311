/*
 * Runs the program as a MIDlet on Android. While desktop.ready is false, startApp probes the
 * screen, fills RealDevice and VirtualDevice settings, and creates the console, event queue and
 * speaker. Once desktop.ready is set, a later startApp call starts a max-priority message loop
 * thread. The loop polls the event queue. An empty poll renders a frame, posts an accelerometer
 * reading as an event and runs the single scheduled task. Otherwise it decodes key, mouse,
 * accelerometer and window events for the desktop. Lifecycle callbacks and the loop share static
 * state, chiefly desktop, eventQueue and the pause and restart flags.
 */
package com.dorrenix.minifc.miniawt;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;

import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.mobilesensor.Accelerometer;
import com.dorrenix.minifc.miniawt.sound.Speaker;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.OsUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;
import com.dorrenix.minifc.ministl.XBufHeap;
import com.dorrenix.minifc.ministl.XBufHeap.Compactable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared between the Android lifecycle callbacks and the message
 * loop thread; each constructor call overwrites instance, heaps and desktop.
 */
public class Application extends MIDlet {
	public static int width;
	public static int height;
	public static int realWidth;
	public static int realHeight;
	public static Application instance;
	public static Desktop desktop;
	public static Speaker speaker;
	public static Console console;
	public static Accelerometer accelerometer;
	public static int powerSavingLevel;
	public static Properties languageTable;
	public static boolean restartable = true;
	public static boolean userInputEnabled = true;
	/**
	 * Defaults to 400 when the constructor gets a negative value; at zero, _allocBlock keeps
	 * Bitmap buffers off the heaps.
	 */
	private static int bufferBase;
	/**
	 * Indexed by Compactable.getBufferType(), so a buffer type must be 0 to 5; a null slot means
	 * that type is backed by plain Java arrays.
	 */
	static XBufHeap[] heaps;
	/**
	 * Scratch array reused every frame; only x in slot 0 and y in slot 1 are read.
	 */
	private static int[] accelerometerData = new int[3];
	private static Runnable scheduledTask = null;
	private static boolean scheduledTaskOnce = true;
	private static String scheduledTaskContext;

	/**
	 * Maps the new configuration to the portrait or landscape constant only, and re-requests
	 * RealDevice.screenOrientation whenever that differs, so the screen stays in the orientation
	 * chosen at startup.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		int orientation = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		int reOrientation = RealDevice.screenOrientation;
		if (reOrientation != orientation) {
			this.setRequestedOrientation(reOrientation);
		}
		super.onConfigurationChanged(newConfig);
	}

	public Application() {
		this(-1);
	}

	public Application(int bufBase) {
		instance = this;
		heaps = new XBufHeap[6];
		bufferBase = bufBase;
		if (bufBase < 0)
			bufferBase = 400;
		desktop = new Desktop();
	}

	/**
	 * Gives buffer a block of size elements, from its type's heap when one exists, else from a new
	 * Java array. ArrayLists whose name contains "XBufHeap." always take the array path. When copy
	 * is set, old contents are kept up to the smaller size: growing from 100 to 150 copies 100
	 * elements, shrinking to 60 copies 60.
	 */
	public static void _allocBlock(Compactable buffer, int size, boolean copy) {
		int bufferType = buffer.getBufferType();
		boolean useHeap = heaps[bufferType] != null;
		if (buffer instanceof ArrayList) {
			String name = ((ArrayList) buffer).name;
			if (name != null && name.indexOf("XBufHeap.") != -1)
				useHeap = false;
		} else if (buffer instanceof Bitmap && bufferBase == 0)
			useHeap = false;

		if (useHeap) {
			heaps[bufferType].alloc(buffer, size, copy);
		} else {
			Object javaArray = XBufHeap.getJavaArray(bufferType, size);
			if (copy) {
				System.arraycopy(buffer.getBuffer(), buffer.getBufferOffset(),
						javaArray, 0,
						Math.min(size, buffer.getBufferSize()));
			}
			// The old buffer, offset and size are read by the copy above, so they are replaced
			// only after it.
			buffer.setBufferOffset(0);
			buffer.setBufferSize(size);
			buffer.setBuffer(javaArray);
		}
	}

	/**
	 * Compacts heaps 0 to 4 and dumps their state when the console is open; console is created in
	 * startApp, so this needs startup to have run.
	 */
	public static void _clearXBuffer() {
		XBufHeap bufferHeap;
		for (int i = 0; i < 5; i++) {
			bufferHeap = heaps[i];
			if (bufferHeap != null) {
				bufferHeap._gc();
				if (console.isOpen())
					bufferHeap.dumpInfo();
			}
		}
	}

	/**
	 * Frees only when the buffer still points at the heap's shared array; a buffer on its own Java
	 * array is left to the garbage collector.
	 */
	public static void _freeBlock(Compactable buffer) {
		int bufferType = buffer.getBufferType();
		if (heaps[bufferType] != null
				&& buffer.getBuffer() == heaps[bufferType].buffer)
			heaps[bufferType].free(buffer);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
	 * need no try block.
	 */
	static Class loadClass(String className) {
		Class loadedClass = null;
		try {
			loadedClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		return loadedClass;
	}

	static void runFrame() {
		// While paused, restarting or without a rendering window, the loop only idles in 50 ms
		// steps.
		if (_pausedInBackground || restarting || !desktop.hasRenderingWindow()) {
			sleep(50);
		} else {
			desktop.refresh(false);
			if (accelerometer != null && accelerometer.initialized
					&& accelerometer.isActive) {
				accelerometer.getData(accelerometerData);
				int x = accelerometerData[0];
				int y = accelerometerData[1];
				// Signs and magnitudes are split because the event carries them separately: x =
				// -3, y = 5 gives axisDirection 2 (binary 10) and absAxisData 3 << 16 | 5 =
				// 196613. Each magnitude must fit in 16 bits.
				int axisDirection = (x < 0 ? 1 : 0) << 1 | (y < 0 ? 1 : 0);
				int absAxisData = Math.abs(x) << 16 | Math.abs(y);
				// 5 = accelerometer event
				eventQueue.postEvent(EventQueue.createEvent(
						5, axisDirection, absAxisData));
			}
			// Each power-saving step adds 10 ms of sleep after a frame: level 0 sleeps 1 ms, level
			// 3 sleeps 31 ms.
			sleep(1 + MathUtil.crop(powerSavingLevel, 0, 10) * 10);
		}
	}

	static void onUncaughtError(Throwable e) {
		abortWithError(e);
	}

	static void runScheduledTask() {
		// The task is read once into a local and a run-once slot is cleared before run(), so a
		// callSerially made from inside the task keeps its new task.
		Runnable task = scheduledTask;
		if (task != null) {
			if (scheduledTaskOnce)
				scheduledTask = null;
			task.run();
		}
	}

	/**
	 * Drops the graphic buffer and repaints before reporting. The calling thread then spins for
	 * four seconds before the activity finishes.
	 */
	private static void abortWithError(Throwable e) {
		desktop.ready = false;
		desktop.graphicBuffer.destruct();
		desktop.graphicBuffer = null;

		desktop.refresh(true);

		e.printStackTrace();
		long t = System.currentTimeMillis();
		while ((System.currentTimeMillis() - t) < 4000)
			;
		instance.finish();
	}

	static String getRestartArgument() {
		return restartArgument;
	}

	/**
	 * Looks up key k in the language table and falls back to a when there is no table or no
	 * non-empty entry.
	 */
	public static String LT_TEXT(String k, String a) {
		return getTextFromLT(k, a);
	}

	public static char _TEXT(char a) {
		return a;
	}

	public static String _TEXT(String a) {
		return a;
	}

	public static void callSerially(Runnable runnable, String category) {
		callSerially(runnable, category, true);
	}

	/**
	 * There is a single slot, so a new call replaces any task still pending. Tasks with once set
	 * are cleared as their first run starts. Others repeat every idle frame until cancelled or
	 * replaced.
	 */
	public static void callSerially(Runnable runnable, String category,
			boolean once) {
		scheduledTask = runnable;
		scheduledTaskOnce = once;
		scheduledTaskContext = category;
	}

	public static void cancelScheduledTask() {
		scheduledTask = null;
	}

	public static boolean checkResourceExistence(String resourceAbsPath) {
		boolean exists;
		// Existence is tested by opening the asset; a failing close is only printed and still
		// counts as found.
		InputStream is = getResourceAsStream(resourceAbsPath);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			exists = true;
		} else
			exists = false;
		return exists;
	}

	public static boolean checkResourceExistence(String resCategory,
			String resPath) {
		return checkResourceExistence(StringUtil.makeFullResourceName(
				resCategory, resPath));
	}

	public static void clearAllEvents() {
		eventQueue.clear();
	}

	public static void closeAccelerometer() {
		if (accelerometer != null) {
			accelerometer.uninitialize();
			accelerometer = null;
		}
	}

	public static void exit() {
		instance.finish();
	}

	public static void gc() {
	}

	public static final String getApplicationName() {
		return OsUtil.applicationName;
	}

	public static final String getCommandLine() {
		return getCommandLineArguments();
	}

	/**
	 * Reads ACTIVITY_ARGUMENT from the launching intent first, which is where restart's
	 * AppRestarter intent puts it. It then falls back to the same key in the activity's manifest
	 * meta-data, and returns null when neither has it or the lookup fails.
	 */
	public static final String getCommandLineArguments() {
		String rtn = null;
		Activity activity = instance;
		Intent intent = activity.getIntent();
		rtn = intent.getStringExtra("ACTIVITY_ARGUMENT");
		if (rtn == null) {
			try {
				ComponentName component = new ComponentName(activity,
						activity.getClass());
				PackageManager pm = instance.getPackageManager();
				ActivityInfo activityInfo = pm.getActivityInfo(component,
						PackageManager.GET_META_DATA);
				if (activityInfo.metaData != null) {
					rtn = activityInfo.metaData
							.getString("ACTIVITY_ARGUMENT");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return rtn;
	}

	public static int getFreeMemory() {
		// Results are in KiB; the long is cast to int before the shift, so the figure holds only
		// while the byte count fits in an int.
		return (int) Runtime.getRuntime().freeMemory() >> 10;
	}

	public static InputStream getResourceAsStream(String path) {
		InputStream is = null;
		try {
			// Asset paths are relative, so the leading slash is stripped; an empty path throws
			// from charAt, since only IOException is caught.
			if (path.charAt(0) == '/')
				path = path.substring(1);
			// Returns null when no asset manager is set or the asset cannot be opened.
			if (MIDlet.assetManager != null)
				is = MIDlet.assetManager.open(path);
		} catch (IOException e) {
			is = null;
		}
		return is;
	}

	public static final String getResourcePath() {
		return "/";
	}

	/**
	 * Falls back to defaultText when there is no table, the alias is missing or its value is
	 * empty; otherwise the table's own StrBuf is returned.
	 */
	public static StrBuf getTextFromLT(StrBuf alias, StrBuf defaultText) {
		StrBuf rtn = null;
		if (languageTable == null)
			rtn = defaultText;
		else {
			rtn = (StrBuf) languageTable.get(alias);
			if (rtn == null || rtn.length() == 0)
				rtn = defaultText;
		}
		return rtn;
	}

	public static String getTextFromLT(String alias, String defaultText) {
		String rtn = null;
		if (languageTable == null)
			rtn = defaultText;
		else {
			StrBuf sbAlias = StrBuf.newInstance(alias);
			StrBuf sbDefaultText = StrBuf.newInstance(defaultText);
			// toString() must run before the destructs below, because the result may be
			// sbDefaultText itself.
			rtn = getTextFromLT(sbAlias, sbDefaultText).toString();
			sbAlias.destruct();
			sbDefaultText.destruct();
		}
		return rtn;
	}

	public static String getScheduledTaskContext() {
		return scheduledTaskContext;
	}

	public static int getTotalMemory() {
		return (int) Runtime.getRuntime().totalMemory() >> 10;
	}

	public static int getUsedMemory() {
		Runtime r = Runtime.getRuntime();
		return ((int) r.totalMemory() - (int) r.freeMemory()) >> 10;
	}

	public static boolean isConsoleAvailable() {
		return console.isOpen();
	}

	/**
	 * Must be called before runFrame will read data, since runFrame checks initialized and
	 * isActive.
	 */
	public static void openAccelerometer() {
		accelerometer = new Accelerometer();
		accelerometer.initialize();
	}

	public static final void print(String s) {
		System.out.print(s);
	}

	public static void printStackTrace() {
		// Prints the current call stack by throwing and catching a throwaway exception.
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void println(String s) {
		System.out.println(s);
	}

	public static final void resourceNotFoundException(String resFullPath) {
		throwException("Error: Can not find resource: '" + resFullPath + "'");
	}

	/**
	 * Stops the message loop, which finishes the activity on exit because _isExitingForRestart is
	 * set. On the UI thread it then sets an alarm one second ahead. The alarm broadcasts to
	 * AppRestarter with this activity's class name and the argument. FLAG_CANCEL_CURRENT replaces
	 * any restart still pending, and the loaded class is cached in restarterClass.
	 */
	public static void restart(String arg) {
		restartArgument = arg;
		instance._isExitingForRestart = true;
		messageLoop.stopThis();

		instance.runOnUiThread(new Runnable() {
			public void run() {
				Activity act = instance;
				Class cls = restarterClass;
				if (cls == null) {
					cls = loadClass("com.dorrenix.minifc.miniawt.AppRestarter");
					restarterClass = cls;
				}
				Intent intent = new Intent(act, cls);
				intent.putExtra("ACTIVITY_CLASS_NAME", act.getClass()
						.getName());
				intent.putExtra("ACTIVITY_ARGUMENT",
						getRestartArgument());
				PendingIntent restartIntent = PendingIntent.getBroadcast(act,
						0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				cal.add(Calendar.MILLISECOND, 1000);
				AlarmManager alarmMgr = (AlarmManager) act
						.getSystemService(Context.ALARM_SERVICE);
				alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
						restartIntent);
			}
		});
	}

	public static void setLanguageTable(String resCategory, String filePath) {
		// A missing file leaves the current table untouched; otherwise the existing table is
		// cleared and reused.
		if (!checkResourceExistence(resCategory, filePath))
			return;
		if (languageTable == null)
			languageTable = new Properties();
		else
			languageTable.clear();
		languageTable.load(resCategory, filePath, null);
	}

	public static void shellExecute(String filePath, String args) {
	}

	public static void shellExecute(String filePath, String args,
			String initPath) {
	}

	public static void sleep(long time) {
		try {
			// An interrupt is printed and cuts the sleep short.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void throwException(String msg) {
		OsUtil.throwException(msg);
	}

	static Class restarterClass;
	private static String restartArgument;

	static boolean restarting;
	static EventQueue eventQueue;
	public static boolean initialized;
	public static String _executionContext;
	static int lastWidth;
	static int lastHeight;
	public static boolean _pausedInBackground;

	public void preCreate() {
	}

	/**
	 * Pause and resume go through this thread's monitor. paused is checked only at the top of each
	 * iteration, so an event already taken is handled fully before the loop blocks.
	 */
	private static class MessageLoopThread extends Thread {
		private volatile boolean running;
		private boolean paused;

		public final void pauseThis() {
			if (!paused) {
				synchronized (this) {
					paused = true;
				}
			}
		}

		public final void resumeThis() {
			if (paused) {
				synchronized (this) {
					paused = false;
					notify();
				}
			}
		}

		public final void run() {
			try {
				while (running) {
					synchronized (this) {
						while (paused) {
							try {
								wait();
							} catch (Exception e) {
							}
						}
					}
					// A zero value means the queue is empty. Otherwise bits 16 to 31 of the low
					// word give the type, its low 16 bits an extra value, and the high word the
					// data.
					long ev = eventQueue.poll();
					if (ev == 0) {
						Application.runFrame();
						Application.runScheduledTask();
					} else if (Application.userInputEnabled) {
						Desktop desktop = Application.desktop;
						int eventType = ((int) ev) >> 16;
						int eventExtend = ((int) ev & 0xFFFF);
						int eventData = (int) (ev >> 32);
						switch (eventType) {
						case 1: // key event
							desktop.dispatchKey(eventExtend, eventData);
							break;

						case 2: // mouse event
							// The mouse position is packed as x << 16 | y; y is read as unsigned
							// 16 bits.
							int x = eventData >> 16;
							int y = eventData & 0xFFFF;
							desktop.dispatchMouse(eventExtend, x, y);
							break;

						case 5: // accelerometer event, signs kept in eventExtend
							x = eventData >> 16;
							y = eventData & 0xFFFF;
							boolean xNeg = ((eventExtend & 0x2) != 0);
							boolean yNeg = ((eventExtend & 0x1) != 0);
							if (xNeg)
								x = -x;
							if (yNeg)
								y = -y;
							desktop.dispatchAccelerometer(x, y);
							break;

						case 3: // window update
							desktop.getWindowAt(eventData).update();
							break;

						case 4: // window activation
							Window wnd = desktop.getWindowAt(eventData);
							desktop.setFocusedWindow(wnd);
							break;
						}
					}
				}
			} catch (Throwable e) {
				Application.onUncaughtError(e);
			}
			// Reached when running is cleared or after an uncaught error; only the restart path
			// finishes the activity here.
			if (instance._isExitingForRestart)
				instance.finish();
		}

		public final void start() {
			// Flags are reset before super.start() so the new thread enters the loop unpaused.
			running = true;
			paused = false;
			super.start();
		}

		public final void stopThis() {
			running = false;
			// A paused loop is woken, so that it ends (restart from resumeApp).
			resumeThis();
		}
	}

	private static Application.MessageLoopThread messageLoop;

	@Override
	public final void startApp() {
		// Once the desktop is ready, the first call starts the message loop and later calls act as
		// a resume.
		if (desktop.ready) {
			if (messageLoop == null) {
				messageLoop = new MessageLoopThread();
				messageLoop.setPriority(Thread.MAX_PRIORITY);
				messageLoop.start();
			} else {
				resumeApp();
			}
		} else {
			OsUtil.applicationName = getTitle().toString();

			width = desktop.getWidth();
			height = desktop.getHeight();
			// A zero-sized desktop aborts startup without setting initialized, so a later startApp
			// call retries it.
			if (width == 0 || height == 0)
				return;
			RealDevice.screenWidth = width;
			RealDevice.screenHeight = height;
			RealDevice.hasKeyboard = true;
			RealDevice.hasTouchScreen = true;
			RealDevice.javaPlatformName = System.getProperty("java.vendor");
			if (RealDevice.javaPlatformName != null)
				RealDevice.javaPlatformName = RealDevice.javaPlatformName
						.toLowerCase();
			RealDevice.osType = 2;
			RealDevice.osSubtype = 8;

			int reqOrientation = currentActivity.getRequestedOrientation();
			// An unspecified request is resolved from the current size: 800x480 becomes landscape,
			// 480x800 portrait, and a square screen landscape.
			if (reqOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				reqOrientation = (width >= height ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			RealDevice.screenOrientation = reqOrientation;

			console = new Console();
			eventQueue = new EventQueue();
			speaker = new Speaker();

			int osType = RealDevice.osType;
			int osSubtype = RealDevice.osSubtype;
			if (osType != 2
					&& osSubtype != 3
					&& osSubtype != 0
					&& osSubtype != 9
					&& osSubtype != 6
					&& osSubtype != 7) {
				int smallHeap, mediumHeap, largeHeap, imageHeap, musicHeap, systemHeap;
				smallHeap = 16;
				mediumHeap = 0;
				largeHeap = 64;
				systemHeap = 0;
				musicHeap = 32;
				imageHeap = 0;

				boolean windmobile = osSubtype == 1;
				if (windmobile)
					bufferBase = 0;
				largeHeap += bufferBase * desktop.getWidth() / 176;

				int[] sizes = new int[] { smallHeap, mediumHeap, largeHeap,
						systemHeap, musicHeap, imageHeap };
				for (int i = 0; i < 5; i++) {
					if (sizes[i] > 0) {
						heaps[i] = new XBufHeap(
								this,
								i,
								(sizes[i] << 10)
										>> XBufHeap.bitMove[i]);
					}
				}
			}

			try {
				int frameWidth = desktop.getWidth();
				int frameHeight = desktop.getHeight();
				if (width == 0 || height == 0
						|| (frameWidth > width || frameHeight > height))
					Desktop.setRealSize(frameWidth, frameHeight);

				// orientation: 0 = portrait, 1 = square, 2 = landscape
				if (width > height)
					VirtualDevice.screenOrientation = 2;
				else if (width < height)
					VirtualDevice.screenOrientation = 0;
				else
					VirtualDevice.screenOrientation = 1;

				// aspect ratio: 0 = narrow, 1 = wide, 2 = square
				if (VirtualDevice.screenOrientation == 1)
					VirtualDevice.screenAspectratio = 2;
				else {
					int realW = Math.max(RealDevice.screenWidth,
							RealDevice.screenHeight);
					int realH = Math.min(RealDevice.screenWidth,
							RealDevice.screenHeight);

					// Ratios of about 1.5 or more count as wide: 800x480 gives 16666, so wide.
					// 480x320 gives 15000, which would also be wide, but the check below forces it
					// to narrow.
					VirtualDevice.screenAspectratio = ((realW * 10000) / realH) >= 14999 ? 1
							: 0;

					if (realW == 480 && realH == 320)
						VirtualDevice.screenAspectratio = 0;
				}

				if (VirtualDevice.useLegacy176x220Display) {
					int vdSize = VirtualDevice.screenOrientation;
					// Indexed by orientation: 0 gives 176x220, 1 gives 176x176, 2 gives 220x176.
					VirtualDevice.screenWidth = new int[] { 176, 176, 220 }[vdSize];
					VirtualDevice.screenHeight = new int[] { 220, 176, 176 }[vdSize];
				} else {
					// Wide screens map to 400x240 or 240x400. Narrow ones map to 320x240 or
					// 240x320. Square ones map to 320x320 when the real width exceeds 280, else
					// 240x240.
					if (VirtualDevice.screenAspectratio == 1) {
						if (VirtualDevice.screenOrientation == 0) {
							VirtualDevice.screenWidth = 240;
							VirtualDevice.screenHeight = 400;
						} else {
							VirtualDevice.screenWidth = 400;
							VirtualDevice.screenHeight = 240;
						}
					} else {
						if (VirtualDevice.screenOrientation == 1) {
							if (RealDevice.screenWidth > 280) {
								VirtualDevice.screenWidth = 320;
								VirtualDevice.screenHeight = 320;
							} else {
								VirtualDevice.screenWidth = 240;
								VirtualDevice.screenHeight = 240;
							}
						} else if (VirtualDevice.screenOrientation == 0) {
							VirtualDevice.screenWidth = 240;
							VirtualDevice.screenHeight = 320;
						} else {
							VirtualDevice.screenWidth = 320;
							VirtualDevice.screenHeight = 240;
						}
					}
				}

				desktop.updateLayout();
				console.initialize();
			} catch (Throwable e) {
				abortWithError(e);
			}
			// Recorded even when abortWithError ran in the block above.
			lastWidth = width;
			lastHeight = height;

			initialized = true;
		}
	}

	@Override
	public final void pauseApp() {
		if (desktop.ready) {
			_pausedInBackground = true;
			messageLoop.pauseThis();
			speaker.pauseAllSounds();
			desktop.dispatchActivation(false);
		}
	}

	@Override
	public final void resumeApp() {
		if (desktop.ready) {
			if (OpenGLUtil.isValid()) {
				restart("");
			} else {
				_pausedInBackground = false;
				desktop.dispatchActivation(true);
				speaker.resumeAllSounds();
				messageLoop.resumeThis();
			}
		}
	}

	@Override
	public final void destroyApp(boolean unconditional) {
		pauseApp();
		speaker.stopAllSounds();
		onTerminate();
		instance.notifyDestroyed();
	}

	public void onTerminate() {
	}

	@Override
	public final void createApp() {
		preCreate();

		Display.getDisplay(this).setCurrent(desktop);
		desktop.setFullScreenMode(true);
	}

	public void onCreate() {
	}

	private static final int MENU_EXIT = 1001;
	private static final int MENU_CLEARDATA = 1002;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_EXIT, 0, "Exit Immediately");
		menu.add(0, MENU_CLEARDATA, 0, "Clear App. Data");

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (languageTable != null) {
			MenuItem itemExit = menu.getItem(0);
			MenuItem itemClearData = menu.getItem(1);

			itemExit.setTitle(LT_TEXT("_OG_SYS_MENU_EXIT",
					"Exit Immediately"));
			itemClearData.setTitle(LT_TEXT("_OG_SYS_MENU_CLEARDATA",
					"Clear App. Data"));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean rtn = false;

		switch (itemId) {
		case MENU_EXIT: {
			finish();
			rtn = true;
			break;
		}
		case MENU_CLEARDATA: {
			// Deletes every record store but keeps the app running.
			RecordStore.deleteAllRecordStores();
			rtn = true;
			break;
		}
		}
		return rtn;
	}
}
