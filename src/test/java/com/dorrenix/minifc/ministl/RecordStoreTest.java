/*
 * Checks the record store on the host. A store opened with create set to false is absent until it
 * has been created. Records are numbered from 1 in the order they are added, and setRecord
 * replaces a record's bytes. A closed store keeps its records when it is reopened by name, until
 * deleteAllRecordStores removes every store.
 */
package com.dorrenix.minifc.ministl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorrenix.stubs.HostTestRunner;

import android.app.Activity;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostTestRunner.class)
public class RecordStoreTest {
	@Test
	public void storesSurviveReopeningUntilAllAreDeleted() {
		MIDlet.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(RecordStore.openRecordStore("S:/scenes/Yukon", false));

		RecordStore store = RecordStore.openRecordStore("S:/scenes/Yukon", true);
		// Only bytes 1..2 of the array, {1, 2}, are stored, and the first record gets id 1.
		assertEquals(1, store.addRecord(new byte[] { 9, 1, 2 }, 1, 2));
		assertEquals(2, store.addRecord(new byte[] { 3 }, 0, 1));
		// setRecord puts three bytes where record 1 held two, so a record's length can change.
		store.setRecord(1, new byte[] { 4, 5, 6 }, 0, 3);
		store.closeRecordStore();
		// A second store is created so that the deletion below is seen to remove more than one
		// store.
		RecordStore.openRecordStore("other", true).addRecord(new byte[0], 0, 0);

		RecordStore reopened = RecordStore.openRecordStore("S:/scenes/Yukon", false);
		assertEquals(2, reopened.getNumRecords());
		assertArrayEquals(new byte[] { 4, 5, 6 }, reopened.getRecord(1));
		assertArrayEquals(new byte[] { 3 }, reopened.getRecord(2));

		RecordStore.deleteAllRecordStores();
		assertNull(RecordStore.openRecordStore("S:/scenes/Yukon", false));
		assertNull(RecordStore.openRecordStore("other", false));
	}
}
