package com.dorrenix.minifc.ministl;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * "key=value" lines of a text resource, keys kept in file order. Keys and values are StrBufs;
 * values are attribute lists (see Attributes). A comment line ("#...") becomes the key
 * _COMMENT_LINE_<n> with the text after '#' as its value. save() stores the whole text in the
 * record store "P:" + docBase + name, which a later load of that file reads instead of the
 * resource.
 */
public class Properties {
	private static final String COMMENT_KEY = "_COMMENT_LINE_";

	private Hashtable table = new Hashtable();
	private ArrayList keyList = new ArrayList(64, "Properties.keys");
	private int commentCount;
	private String docBase;
	private String name;

	public Properties() {
	}

	public void load(String category, String path) {
		load(category, path, null);
	}

	/**
	 * Adds the entries of the file (its saved copy when one exists) and makes it the save target.
	 * Each key is also appended to keysOut, unless that is null. A missing file adds nothing.
	 */
	public void load(String category, String path, ArrayList keysOut) {
		setFileName(category, path);
		byte[] data = null;
		RecordStore store = RecordStore.openRecordStore(getRecordStoreName(), false);
		if (store != null) {
			if (store.getNumRecords() > 0)
				data = store.getRecord(1);
			store.closeRecordStore();
		}
		if (data == null)
			data = OsUtil.readResource(StringUtil.makeFullResourceName(category, path));
		if (data == null)
			return;

		String text = toText(data);
		int lineStart = 0;
		while (lineStart < text.length()) {
			int lineEnd = text.indexOf('\n', lineStart);
			if (lineEnd == -1)
				lineEnd = text.length();
			String line = text.substring(lineStart, lineEnd).trim();
			lineStart = lineEnd + 1;

			StrBuf key;
			String value;
			if (line.length() == 0)
				continue;
			if (line.charAt(0) == '#') {
				key = StrBuf.newInstance(COMMENT_KEY + commentCount++);
				value = line.substring(1);
			} else {
				int separator = line.indexOf('=');
				if (separator == -1)
					continue;
				key = StrBuf.newInstance(line.substring(0, separator).trim());
				value = line.substring(separator + 1).trim();
			}
			StrBuf stored = (StrBuf) table.get(key);
			if (stored != null) {
				stored.set(value);
				key = (StrBuf) keyList.elementAt(keyList.indexOf(key));
			} else {
				table.put(key, StrBuf.newInstance(value));
				keyList.addElement(key);
			}
			if (keysOut != null)
				keysOut.addElement(key);
		}
	}

	/**
	 * Writes every entry, in order, to the record store of the current file name.
	 */
	public void save() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < keyList.size; i++) {
			StrBuf key = (StrBuf) keyList.elementAt(i);
			if (key.indexOf(COMMENT_KEY) == 0)
				text.append('#');
			else
				text.append(key).append('=');
			text.append(table.get(key)).append('\n');
		}
		byte[] data = toBytes(text.toString());
		RecordStore store = RecordStore.openRecordStore(getRecordStoreName(), true);
		if (store.getNumRecords() == 0)
			store.addRecord(data, 0, data.length);
		else
			store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
	}

	/**
	 * Changes the save target.
	 */
	public void setFileName(String docBase, String name) {
		this.docBase = docBase;
		this.name = name;
	}

	/**
	 * Same as getProperty.
	 */
	public Object get(Object key) {
		return table.get(key);
	}

	/**
	 * The stored value, or null.
	 */
	public StrBuf getProperty(StrBuf key) {
		return (StrBuf) table.get(key);
	}

	public StrBuf getProperty(String key) {
		StrBuf sbKey = StrBuf.newInstance(key);
		StrBuf value = (StrBuf) table.get(sbKey);
		sbKey.destruct();
		return value;
	}

	/**
	 * A new StrBuf holding the attribute's value, or null.
	 */
	public StrBuf getPropertyAttribute(String key, String attribute) {
		StrBuf value = getProperty(key);
		if (value == null)
			return null;
		Attributes attributes = new Attributes(value);
		StrBuf result = StrBuf.newInstance(attributes.getAttribute(attribute));
		attributes.clear();
		return result;
	}

	public boolean getPropertyAttributeBool(String key, String attribute) {
		StrBuf value = getProperty(key);
		return value != null && new Attributes(value).getAttributeBool(attribute, false);
	}

	public int getPropertyAttributeInt(String key, String attribute) {
		return getPropertyAttributeInt(key, attribute, 0);
	}

	public int getPropertyAttributeInt(String key, String attribute, int def) {
		StrBuf value = getProperty(key);
		return value != null ? new Attributes(value).getAttributeInt(attribute, def) : def;
	}

	public float getPropertyAttributeFloat(String key, String attribute, float def) {
		StrBuf value = getProperty(key);
		return value != null ? new Attributes(value).getAttributeFloat(attribute, def) : def;
	}

	/**
	 * The whole value read as an int; def when missing or without digits.
	 */
	public int getPropertyInt(String key, int def) {
		StrBuf value = getProperty(key);
		return value != null ? StrBuf.parseInt((char[]) value.getBuffer(), value.getBufferOffset(), value.length(), def) : def;
	}

	/**
	 * Replaces the value, or adds the entry at the end.
	 */
	public void setProperty(String key, String value) {
		StrBuf stored = getProperty(key);
		if (stored != null) {
			stored.set(value);
		} else {
			StrBuf sbKey = StrBuf.newInstance(key);
			table.put(sbKey, StrBuf.newInstance(value));
			keyList.addElement(sbKey);
		}
	}

	/**
	 * Replaces the attribute's value inside the property's text, keeping the rest as written, or
	 * appends ",attribute=value". A missing property is added.
	 */
	public void setPropertyAttribute(String key, String attribute, String value) {
		StrBuf stored = getProperty(key);
		if (stored == null) {
			setProperty(key, attribute + "=" + value);
			return;
		}
		String text = stored.toString();
		ItemScanner items = new ItemScanner(text.toCharArray(), 0, text.length(), ',', '=');
		while (items.next()) {
			if (items.separator != -1
					&& text.substring(items.itemStart, items.separator).trim().equals(attribute)) {
				int valueStart = items.separator + 1;
				while (valueStart < items.itemEnd && text.charAt(valueStart) <= ' ')
					valueStart++;
				int valueEnd = items.itemEnd;
				while (valueEnd > valueStart && text.charAt(valueEnd - 1) <= ' ')
					valueEnd--;
				stored.set(text.substring(0, valueStart) + value + text.substring(valueEnd));
				return;
			}
		}
		stored.set(text.length() == 0 ? attribute + "=" + value : text + "," + attribute + "=" + value);
	}

	/**
	 * All keys, in order.
	 */
	public Enumeration keys() {
		return new Enumeration() {
			private int index;

			public boolean hasMoreElements() {
				return index < keyList.size;
			}

			public Object nextElement() {
				return keyList.elementAt(index++);
			}
		};
	}

	public void clear() {
		table.clear();
		keyList.removeAllElements();
		commentCount = 0;
	}

	public void unload() {
		clear();
	}

	private String getRecordStoreName() {
		return "P:" + docBase + name;
	}

	private static String toText(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] toBytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
