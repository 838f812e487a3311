package com.dorrenix.minifc.ministl;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A hash map with object keys (StrBuf keys match by text) and int keys.
 */
public class HashMap {
	private Hashtable table = new Hashtable();

	public HashMap() {
	}

	public Object put(Object key, Object value) {
		return table.put(key, value);
	}

	public Object put(int key, Object value) {
		return table.put(Integer.valueOf(key), value);
	}

	/**
	 * The value, or null.
	 */
	public Object get(Object key) {
		return table.get(key);
	}

	public Object get(int key) {
		return table.get(Integer.valueOf(key));
	}

	public Enumeration keys() {
		return table.keys();
	}

	public Enumeration elements() {
		return table.elements();
	}

	public void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}
}
