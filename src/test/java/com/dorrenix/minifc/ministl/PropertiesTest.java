/*
 * Tests Properties on text files: loading them from the record store or from assets, and keeping
 * file order with placeholder keys for comment lines. It also tests editing attributes inside a
 * value, and saving. After a save, the saved copy is loaded instead of the asset until every
 * record store is deleted. Before each test, setUp gives MIDlet a Robolectric activity and its
 * asset manager.
 */
package com.dorrenix.minifc.ministl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrenix.stubs.HostTestRunner;

import android.app.Activity;

import java.util.Enumeration;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostTestRunner.class)
public class PropertiesTest {
	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MIDlet.currentActivity = activity;
		MIDlet.assetManager = activity.getAssets();
	}

	@Test
	public void keepsFileOrderAndEditsValuesInPlace() throws Exception {
		// This gives four keys: "# head", zeta, alpha and the indented "#tail"; the blank line
		// adds no key.
		byte[] text = "# head\nzeta = type=Sprite, dir=(0,-1,0), text=Zo\u00eb\n\nalpha=1\n  #tail\n".getBytes("UTF-8");
		// The record is stored as "P:" plus the path and file name, which load("/t/", "a.txt")
		// then finds.
		RecordStore.openRecordStore("P:/t/a.txt", true).addRecord(text, 0, text.length);
		Properties p = new Properties();
		ArrayList keys = new ArrayList(4);
		p.load("/t/", "a.txt", keys);

		assertEquals(4, keys.size);
		assertTrue(((StrBuf) keys.elementAt(0)).indexOf("_COMMENT_LINE_") == 0);
		assertTrue(keys.elementAt(1).equals("zeta"));
		assertTrue(keys.elementAt(2).equals("alpha"));
		assertTrue(((StrBuf) keys.elementAt(3)).indexOf("_COMMENT_LINE_") == 0);
		Enumeration e = p.keys();
		for (int i = 0; i < keys.size; i++)
			assertTrue(e.nextElement() == keys.elementAt(i));
		assertEquals("Zo\u00eb", p.getPropertyAttribute("zeta", "text").toString());
		assertNull(p.getPropertyAttribute("zeta", "missing"));

		p.setPropertyAttribute("zeta", "dir", "(1,0,0)");
		p.setPropertyAttribute("zeta", "status", "1");
		// dir is replaced where it stands, and the new status is appended after a comma with no
		// space.
		assertEquals("type=Sprite, dir=(1,0,0), text=Zo\u00eb,status=1", p.getProperty("zeta").toString());
		assertEquals(1, p.getPropertyInt("alpha", 0));
	}

	@Test
	public void savedCopyWinsOverTheAssetUntilDataIsCleared() {
		Properties p = new Properties();
		ArrayList keys = new ArrayList(16);
		p.load("/gui/", "gsetting.txt", keys);
		assertTrue("asset gui/gsetting.txt", keys.size > 0);
		int k = 0;
		// Leading comment keys are skipped to reach the first real key.
		while (((StrBuf) keys.elementAt(k)).indexOf("_COMMENT_LINE_") == 0)
			k++;
		String key = keys.elementAt(k).toString();
		String original = p.getProperty(key).toString();
		p.setPropertyAttribute(key, "selected", "2");
		p.setProperty("trackSelected", "3");
		p.save();
		p.unload();

		Properties saved = new Properties();
		ArrayList savedKeys = new ArrayList(16);
		saved.load("/gui/", "gsetting.txt", savedKeys);
		// The saved file has one extra key, trackSelected.
		assertEquals(keys.size + 1, savedKeys.size);
		assertTrue(savedKeys.elementAt(k).equals(key));
		assertEquals(2, saved.getPropertyAttributeInt(key, "selected"));
		assertEquals(3, saved.getPropertyInt("trackSelected", 0));

		// With every record store deleted, load falls back to the asset: the original value comes
		// back and trackSelected is gone.
		RecordStore.deleteAllRecordStores();
		Properties fresh = new Properties();
		fresh.load("/gui/", "gsetting.txt");
		assertEquals(original, fresh.getProperty(key).toString());
		assertNull(fresh.getProperty("trackSelected"));
	}
}
