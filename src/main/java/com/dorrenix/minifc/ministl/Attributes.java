package com.dorrenix.minifc.ministl;

/**
 * A parsed attribute list such as "type=Sprite, x=CENTER, dir=(0,-1,0)". Items are separated by
 * ',' and key from value by '='; both are trimmed. A separator inside parentheses does not split,
 * so "(0,-1,0)" stays one value. Items without '=' are ignored.
 */
public class Attributes {
	private ArrayList keys = new ArrayList(16, "Attributes.keys");
	private ArrayList values = new ArrayList(16, "Attributes.values");

	public Attributes() {
	}

	public Attributes(StrBuf s) {
		load(s);
	}

	public void load(StrBuf s) {
		load(s, ',', '=');
	}

	/**
	 * Adds the items of s; clear() first to reuse the object for another list.
	 */
	public void load(StrBuf s, char itemSeparator, char keyValueSeparator) {
		char[] b = (char[]) s.getBuffer();
		ItemScanner items = new ItemScanner(b, s.getBufferOffset(), s.getBufferOffset() + s.length()
				, itemSeparator, keyValueSeparator);
		while (items.next()) {
			if (items.separator != -1) {
				keys.addElement(trimmed(b, items.itemStart, items.separator));
				values.addElement(trimmed(b, items.separator + 1, items.itemEnd));
			}
		}
	}

	public void clear() {
		keys.removeAllElements();
		values.removeAllElements();
	}

	/**
	 * The stored value, or null. It stays valid until clear().
	 */
	public StrBuf getAttribute(String key) {
		for (int i = 0; i < keys.size; i++) {
			if (keys.elementAt(i).equals(key))
				return (StrBuf) values.elementAt(i);
		}
		return null;
	}

	public String getAttributeString(String key) {
		StrBuf value = getAttribute(key);
		return value != null ? value.toString() : null;
	}

	public int getAttributeInt(String key) {
		return getAttributeInt(key, 0);
	}

	/**
	 * An optional '-' and digits, so "50%" gives 50; def when missing or without digits.
	 */
	public int getAttributeInt(String key, int def) {
		StrBuf value = getAttribute(key);
		if (value == null)
			return def;
		return StrBuf.parseInt((char[]) value.getBuffer(), value.getBufferOffset(), value.length(), def);
	}

	public float getAttributeFloat(String key, float def) {
		StrBuf value = getAttribute(key);
		if (value == null)
			return def;
		try {
			return Float.parseFloat(value.toString());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * "true" or "false" in any case; def otherwise.
	 */
	public boolean getAttributeBool(String key, boolean def) {
		StrBuf value = getAttribute(key);
		if (value == null)
			return def;
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		return def;
	}

	/**
	 * 0xRRGGBB or a decimal int such as -1; def when missing or in another form.
	 */
	public int getAttributeColor(String key, int def) {
		StrBuf value = getAttribute(key);
		if (value == null)
			return def;
		return StrBuf.parseColor((char[]) value.getBuffer(), value.getBufferOffset(), value.length(), def);
	}

	private static StrBuf trimmed(char[] b, int begin, int end) {
		while (begin < end && b[begin] <= ' ')
			begin++;
		while (end > begin && b[end - 1] <= ' ')
			end--;
		StrBuf sb = StrBuf.newInstance(end - begin);
		for (int i = begin; i < end; i++)
			sb.append(b[i]);
		return sb;
	}
}
