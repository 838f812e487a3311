package com.dorrenix.snowrallycanadajava;

import static com.dorrenix.snowrallycanadajava.MenuInput.press;
import static com.dorrenix.snowrallycanadajava.MenuInput.show;
import static com.dorrenix.snowrallycanadajava.MenuInput.tap;
import static com.dorrenix.snowrallycanadajava.MenuInput.text;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.dorrenix.minifc.gameengine.gui.InputPad;
import com.dorrenix.minifc.miniawt.AppRun;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericPage;
import com.dorrenix.stubs.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class VehicleNameTest {
	/** The vehicle menu refuses an empty player name, keeps a typed one and shows it when it comes back. */
	@Test
	public void anEmptyNameIsRefusedAndATypedOneIsKept() {
		GenericPage page = AppRun.start().get().page;
		tap(page, "lnkVehicleMenu");
		show(() -> page.getSprite("txtPlayerName") != null);

		// cleared and refused, then "A" typed on the pad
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
		// FIRE on the cover's focused link, the vehicle menu
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		show(() -> page.getSprite("txtPlayerName") != null);
		assertEquals("A", text(page, "txtPlayerName"));
	}
}
