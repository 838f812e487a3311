package com.dorrenix.minifc.miniawt.mobilesensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import javax.microedition.midlet.MIDlet;

/**
 * The device's accelerometer, read through the current activity's SensorManager.
 */
public class Accelerometer implements SensorEventListener {
	/** getData gives hundredths of m/s^2, so 1 g is about 981. */
	private static final float SCALE = 100;

	/** True once a sensor is listened to. */
	public boolean initialized;
	public boolean isActive;

	private SensorManager sensorManager;
	private volatile float x, y;

	/** Leaves initialized false when the device has no accelerometer. */
	public void initialize() {
		sensorManager = (SensorManager) MIDlet.currentActivity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			initialized = true;
			isActive = true;
		}
	}

	public void uninitialize() {
		if (initialized)
			sensorManager.unregisterListener(this);
		initialized = false;
		isActive = false;
	}

	/**
	 * Fills data[0] with x and data[1] with y from the latest reading. Each is kept within
	 * +-32767, so its magnitude fits in 15 bits.
	 */
	public void getData(int[] data) {
		data[0] = toInt(x);
		data[1] = toInt(y);
	}

	private static int toInt(float v) {
		return Math.max(-32767, Math.min(32767, Math.round(v * SCALE)));
	}

	public void onSensorChanged(SensorEvent event) {
		x = event.values[0];
		y = event.values[1];
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
