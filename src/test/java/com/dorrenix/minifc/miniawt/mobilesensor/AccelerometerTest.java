/*
 * Starts the app, adds a shadow accelerometer, sets a listener on the focused window and opens the
 * accelerometer. It then sends one reading and waits until the listener sees it. The reading 1.5
 * arrives as 150 and -2.25 as -225; only x and y go into the recorded string, so the z value 9.8
 * is not checked.
 */
package com.dorrenix.minifc.miniawt.mobilesensor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.stubs.HostTestRunner;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(HostTestRunner.class)
public class AccelerometerTest {
	/** A reading in m/s^2 reaches the focused window in hundredths, signs kept. */
	@Test
	public void tiltReachesTheFocusedWindow() {
		SensorManager sensors = (SensorManager) AppRun.start().get().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added to the shadow manager before openAccelerometer runs, and the
		// listener is set before the reading is sent.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(sensor);
		ConcurrentLinkedQueue<String> got = new ConcurrentLinkedQueue<String>();
		Application.desktop.getFocusedWindow().pAccelerometerListener = (w, x, y, z) -> got.add(x + " " + y);

		Application.openAccelerometer();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 1.5f, -2.25f, 9.8f })
				.setTimestamp(1).build());
		// each frame posts the latest reading, 0 0 until the sensor has spoken
		AppRun.until(() -> got.contains("150 -225"));
	}
}
