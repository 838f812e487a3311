package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.press;
import static com.dorrenix.snowrallycanadajava.MenuInput.show;
import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static com.dorrenix.snowrallycanadajava.MenuInput.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.dorrenix.minifc.gameengine.gui.InputPad;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HostTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land-mdpi")
public class VehicleMenuTest {
	/**
	 * From the cover to the vehicle menu and back, by touch and keys: the trial locks every track but
	 * British Columbia, an empty name is refused, and the choices and the name are kept.
	 */
	@Test
	public void stepsTracksAndVehiclesUnderTheTrialLockAndKeepsTheChoice() {
		GenericPage page = AppRun.start().get().page;
		assertEquals("Version 1.2 (Trial Version)", text(page, "txtVerion"));
		tap(page, "lnkVehicleMenu");
		show(() -> text(page, "txtTrackName").equals("Alberta"));
		assertTrue(page.getSprite("sptUnavailable").visible);
		assertFalse(page.getSprite("btnStartGame").visible);

		tap(page, "btnChangeTrackDown");
		show(() -> text(page, "txtTrackName").equals("British Columbia"));
		assertFalse(page.getSprite("sptUnavailable").visible);
		assertTrue(page.getSprite("btnStartGame").visible);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		show(() -> text(page, "txtTrackName").equals("New Brunswick"));
		assertFalse(page.getSprite("btnStartGame").visible);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		tap(page, "btnChangeVehicleUp");
		show(() -> text(page, "txtVehicleName").equals("Thunder") && text(page, "txtTrackName").equals("British Columbia"));

		// the name: cleared and refused, then "A" typed on the pad
		tap(page, "txtPlayerName");
		AppRun.until(() -> Application.desktop.getFocusedWindow() instanceof InputPad);
		for (int i = 0; i < 6; i++)
			press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_2);
		show(() -> true);
		assertEquals("Player", text(page, "txtPlayerName"));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		show(() -> Application.desktop.getFocusedWindow() == page);
		assertEquals("A", text(page, "txtPlayerName"));

		press(KeyEvent.KEYCODE_0);
		show(() -> page.getSprite("txtVerion") != null);
		Properties saved = new Properties();
		saved.load("/gui/", "VehicleMenu.txt");
		assertEquals(1, saved.getPropertyInt("trackSelected", 0));
		assertEquals(7, saved.getPropertyInt("vehicleSelected", 0));
		// FIRE on the cover's focused link, the vehicle menu
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		show(() -> text(page, "txtVehicleName").equals("Thunder"));
		assertEquals("British Columbia", text(page, "txtTrackName"));
		assertEquals("A", text(page, "txtPlayerName"));
		assertSame(page, Application.desktop.getFocusedWindow());
	}
}
