package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * A named, persistent list of byte records; ids start at 1. Each store is one file in the "rms"
 * directory under the activity's files directory, holding the record count and then each
 * record's length and bytes, read once when the store is opened. Every change rewrites the file
 * at once (through a temporary file renamed into place), so a store survives the process ending
 * at any time.
 */
public class RecordStore {
	private File file;
	private Vector records;

	private RecordStore(File file) {
		this.file = file;
	}

	/**
	 * Null when the store does not exist and createIfNecessary is false.
	 */
	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) {
		RecordStore store = new RecordStore(getFile(recordStoreName));
		if (store.file.exists()) {
			store.records = store.read();
		} else {
			if (!createIfNecessary)
				return null;
			store.file.getParentFile().mkdirs();
			store.records = new Vector();
		}
		return store;
	}

	public int getNumRecords() {
		return records.size();
	}

	/**
	 * A copy of the record.
	 */
	public byte[] getRecord(int recordId) {
		byte[] record = (byte[]) records.elementAt(recordId - 1);
		return copy(record, 0, record.length);
	}

	/**
	 * Returns the new record's id.
	 */
	public int addRecord(byte[] data, int offset, int numBytes) {
		records.addElement(copy(data, offset, numBytes));
		write();
		return records.size();
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes) {
		records.setElementAt(copy(data, offset, numBytes), recordId - 1);
		write();
	}

	/**
	 * Nothing is held open between calls.
	 */
	public void closeRecordStore() {
	}

	public static void deleteAllRecordStores() {
		File[] files = getDirectory().listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++)
				files[i].delete();
		}
	}

	private static File getDirectory() {
		return new File(MIDlet.currentActivity.getFilesDir(), "rms");
	}

	private static File getFile(String recordStoreName) {
		try {
			return new File(getDirectory(), URLEncoder.encode(recordStoreName, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] record = new byte[numBytes];
		System.arraycopy(data, offset, record, 0, numBytes);
		return record;
	}

	/**
	 * An unreadable file reads as an empty store.
	 */
	private Vector read() {
		Vector records = new Vector();
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					records.addElement(record);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			records.removeAllElements();
		}
		return records;
	}

	private void write() {
		File temp = new File(file.getPath() + ".tmp");
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
			try {
				out.writeInt(records.size());
				for (int i = 0; i < records.size(); i++) {
					byte[] record = (byte[]) records.elementAt(i);
					out.writeInt(record.length);
					out.write(record);
				}
			} finally {
				out.close();
			}
			if (!temp.renameTo(file))
				throw new IOException("cannot replace " + file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
