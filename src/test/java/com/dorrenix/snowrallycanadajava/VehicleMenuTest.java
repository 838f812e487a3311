/*
 * Walks the cover, vehicle, player and vehicle menus by taps on sprites and by Android key codes,
 * waiting through show after each step. It checks the trial lock on each track shown, that the
 * track and vehicle steps change the names, and that the chosen track and vehicle are kept from
 * one page to the next.
 */
package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.press;
import static com.dorrenix.snowrallycanadajava.MenuInput.show;
import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static com.dorrenix.snowrallycanadajava.MenuInput.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class VehicleMenuTest {
	/**
	 * From the cover, tracks and vehicles step by touch and keys, and the trial locks every track but
	 * British Columbia; the player menu shows the choice, and the vehicle menu shows it again.
	 */
	@Test
	public void stepsUnderTheTrialLockAndTheChoiceIsShownAgain() {
		GenericPage page = AppRun.start().get().page;
		assertEquals("Version 1.2 (Trial Version)", text(page, "txtVerion"));
		tap(page, "lnkVehicleMenu");
		// The menu opens on Alberta, which the trial marks unavailable and shows without a start
		// button.
		show(() -> text(page, "txtTrackName").equals("Alberta"));
		assertTrue(page.getSprite("sptUnavailable").visible);
		assertFalse(page.getSprite("btnStartGame").visible);

		tap(page, "btnChangeTrackDown");
		show(() -> text(page, "txtTrackName").equals("British Columbia"));
		assertFalse(page.getSprite("sptUnavailable").visible);
		assertTrue(page.getSprite("btnStartGame").visible);
		// The RIGHT key steps the track as the buttons do, and LEFT brings it back to British
		// Columbia before the vehicle is stepped.
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		show(() -> text(page, "txtTrackName").equals("New Brunswick"));
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		tap(page, "btnChangeVehicleUp");
		show(() -> text(page, "txtVehicleName").equals("Thunder") && text(page, "txtTrackName").equals("British Columbia"));

		// Key 0 leaves the vehicle menu for the page that holds lnkPlayerMenu.
		press(KeyEvent.KEYCODE_0);
		show(() -> page.getSprite("lnkPlayerMenu") != null);
		tap(page, "lnkPlayerMenu");
		show(() -> text(page, "txtTitle").equals("Player"));
		assertEquals("British Columbia Thunder", text(page, "txtTrackName") + " " + text(page, "txtVehicleName"));
		// Change, key 1
		press(KeyEvent.KEYCODE_1);
		// The Change key returns to the vehicle menu, which still shows the same track and
		// vehicle.
		show(() -> page.getSprite("btnChangeTrackUp") != null);
		assertEquals("British Columbia Thunder", text(page, "txtTrackName") + " " + text(page, "txtVehicleName"));
	}
}
