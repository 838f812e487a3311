package com.dorrenix.snowrallycanadajava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.stubs.HostTestRunner;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostTestRunner.class)
public class RaceRulesTest {
	/** Moves the car over the road's sections from one to another, a step at a time. */
	private static void drive(Canvas canvas, VehicleRally car, int from, int to, int step) {
		for (int s = from; s != to + step; s += step) {
			car.ktModel.location.set(canvas.getRoadPoint(s));
			car.updateLocation(0.02f);
		}
	}

	/**
	 * The race steers with the saved sensitivity. The 5 checkpoints sit at each fifth of the lap,
	 * the last on the start line, and count only in order; the fifth makes a lap. Turned round, the
	 * car is told "Wrong Way!", and crossing the next checkpoint the wrong way counts back, a lap
	 * included.
	 */
	@Test
	public void checkpointsCountInOrderAndTheWrongWayCountsBack() {
		Activity settingsPage = Robolectric.buildActivity(Activity.class).get();
		MIDlet.currentActivity = settingsPage;
		MIDlet.assetManager = settingsPage.getAssets();
		Properties settings = new Properties();
		settings.load("/gui/", "gsetting.txt");
		settings.setPropertyAttribute("strSensitivity", "selected", "2");
		settings.save();
		Canvas canvas = (Canvas) RaceRun.start().canvas;
		assertEquals(2.0f * 0.3f, canvas.steeringSensitivity, 1e-6f);
		AppRun.until(() -> canvas.raceStarted);
		canvas.stopRender();
		AppRun.sleep(200);
		VehicleRally car = (VehicleRally) canvas.pMyVehicle;
		int n = canvas.roadCtrlPointNumber;
		assertArrayEquals(new int[] {n / 5, 2 * n / 5, 3 * n / 5, 4 * n / 5, 0}, canvas.checkpointNo);

		car.ktModel.v = 10;
		drive(canvas, car, 0, 2 * n / 5 - 1, 1);
		assertEquals(1, car.checkpointPassed);
		drive(canvas, car, 2 * n / 5, n, 1);
		assertEquals("0 1", car.checkpointPassed + " " + car.leftLaps);

		Matrix4f round = new Matrix4f();
		round.rotY((float) Math.PI);
		car.ktModel.matrix.mul(round);
		car.update(0.02f);
		canvas.doIdleTask(1);
		assertTrue(car.wrongWay);
		assertEquals("Wrong Way!", canvas.pSceneGUI.getSprite("txtNavigator").getText().toString());
		car.ktModel.v = 10;
		drive(canvas, car, n, n / 5, -1);
		assertEquals("4 2", car.checkpointPassed + " " + car.leftLaps);
	}
}
