package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;

/**
 * A mutable string. Equality and hash code follow the text, so a StrBuf serves as a map key and
 * equals(String) compares with a String's text. The text is getBuffer()[getBufferOffset() ..
 * getBufferOffset()+length()-1].
 */
public class StrBuf {
	private static final char[] EMPTY = new char[0];

	private char[] buffer;
	private int length;

	private StrBuf(int capacity) {
		buffer = capacity > 0 ? new char[capacity] : EMPTY;
	}

	public static StrBuf newInstance() {
		return new StrBuf(16);
	}

	public static StrBuf newInstance(int capacity) {
		return new StrBuf(capacity);
	}

	public static StrBuf newInstance(String s) {
		StrBuf sb = new StrBuf(s.length());
		sb.append(s);
		return sb;
	}

	/**
	 * A copy owned by the caller; null gives null.
	 */
	public static StrBuf newInstance(StrBuf s) {
		if (s == null)
			return null;
		StrBuf sb = new StrBuf(s.length);
		sb.append(s);
		return sb;
	}

	/**
	 * Releases the text; the object reads as empty afterwards.
	 */
	public void destruct() {
		buffer = EMPTY;
		length = 0;
	}

	public void set(String s) {
		length = 0;
		append(s);
	}

	public void set(StrBuf s) {
		length = 0;
		append(s);
	}

	public void append(String s) {
		int n = s.length();
		ensureCapacity(length + n);
		s.getChars(0, n, buffer, length);
		length += n;
	}

	public void append(StrBuf s) {
		ensureCapacity(length + s.length);
		System.arraycopy(s.buffer, 0, buffer, length, s.length);
		length += s.length;
	}

	public void append(char c) {
		ensureCapacity(length + 1);
		buffer[length++] = c;
	}

	public void append(int i) {
		append(String.valueOf(i));
	}

	public void append(float f) {
		append(String.valueOf(f));
	}

	/**
	 * Replaces the text with the decimal number.
	 */
	public void valueOf(int i) {
		length = 0;
		append(i);
	}

	public void setLength(int newLength) {
		length = newLength;
	}

	public void clear() {
		length = 0;
	}

	public int length() {
		return length;
	}

	public char charAt(int index) {
		return buffer[index];
	}

	public int indexOf(char c) {
		for (int i = 0; i < length; i++) {
			if (buffer[i] == c)
				return i;
		}
		return -1;
	}

	public int indexOf(String s) {
		int n = s.length();
		for (int i = 0; i + n <= length; i++) {
			int j = 0;
			while (j < n && buffer[i + j] == s.charAt(j))
				j++;
			if (j == n)
				return i;
		}
		return -1;
	}

	/**
	 * A new StrBuf from begin to the end.
	 */
	public StrBuf substring(int begin) {
		return substring(begin, length);
	}

	/**
	 * A new StrBuf; an end past the text stops at its end.
	 */
	public StrBuf substring(int begin, int end) {
		if (end > length)
			end = length;
		StrBuf sb = new StrBuf(end - begin);
		System.arraycopy(buffer, begin, sb.buffer, 0, end - begin);
		sb.length = end - begin;
		return sb;
	}

	/**
	 * An optional '-' and the digits that follow; 0 without digits.
	 */
	public int parseInt() {
		return parseInt(buffer, 0, length, 0);
	}

	/**
	 * 0xRRGGBB (hex) or a decimal int such as -1, read up to its first non-digit; -1 for a bad hex
	 * digit or a text that starts with no digit.
	 */
	public int toColor() {
		return parseColor(buffer, 0, length, -1);
	}

	/**
	 * Reads "x,y,z" into the vector.
	 */
	public void toVector3f(Vector3f v) {
		int c1 = indexOf(',');
		int c2 = c1 + 1;
		while (buffer[c2] != ',')
			c2++;
		v.x = parseFloat(0, c1);
		v.y = parseFloat(c1 + 1, c2);
		v.z = parseFloat(c2 + 1, length);
	}

	/**
	 * Strips every leading and trailing character found in chars, in place.
	 */
	public void trim(String chars) {
		int begin = 0;
		int end = length;
		while (begin < end && chars.indexOf(buffer[begin]) != -1)
			begin++;
		while (end > begin && chars.indexOf(buffer[end - 1]) != -1)
			end--;
		System.arraycopy(buffer, begin, buffer, 0, end - begin);
		length = end - begin;
	}

	public int compareTo(String s) {
		int n = Math.min(length, s.length());
		for (int i = 0; i < n; i++) {
			if (buffer[i] != s.charAt(i))
				return buffer[i] - s.charAt(i);
		}
		return length - s.length();
	}

	public boolean equalsIgnoreCase(String s) {
		return toString().equalsIgnoreCase(s);
	}

	/**
	 * True for a StrBuf or a String with the same text.
	 */
	public boolean equals(Object o) {
		if (o instanceof StrBuf) {
			StrBuf sb = (StrBuf) o;
			if (sb.length != length)
				return false;
			for (int i = 0; i < length; i++) {
				if (buffer[i] != sb.buffer[i])
					return false;
			}
			return true;
		}
		return o instanceof String && compareTo((String) o) == 0;
	}

	/**
	 * The same value as the text's String.hashCode().
	 */
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < length; i++)
			h = 31 * h + buffer[i];
		return h;
	}

	public String toString() {
		return new String(buffer, 0, length);
	}

	/**
	 * The char[] that holds the text.
	 */
	public Object getBuffer() {
		return buffer;
	}

	public int getBufferOffset() {
		return 0;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > buffer.length) {
			char[] grown = new char[Math.max(capacity, buffer.length * 2 + 2)];
			System.arraycopy(buffer, 0, grown, 0, length);
			buffer = grown;
		}
	}

	private float parseFloat(int begin, int end) {
		return Float.parseFloat(new String(buffer, begin, end - begin).trim());
	}

	/**
	 * An optional '-' and the digits that follow, stopping at the first other char; def without
	 * digits.
	 */
	static int parseInt(char[] b, int offset, int len, int def) {
		int i = offset;
		int end = offset + len;
		boolean negative = i < end && b[i] == '-';
		if (negative)
			i++;
		int start = i;
		int value = 0;
		while (i < end && b[i] >= '0' && b[i] <= '9')
			value = value * 10 + b[i++] - '0';
		if (i == start)
			return def;
		return negative ? -value : value;
	}

	/**
	 * 0xRRGGBB (hex, any case) or a decimal int read up to its first non-digit; def for a bad hex
	 * digit or a text that starts with no digit.
	 */
	static int parseColor(char[] b, int offset, int len, int def) {
		if (len > 2 && b[offset] == '0' && (b[offset + 1] == 'x' || b[offset + 1] == 'X')) {
			int value = 0;
			for (int i = offset + 2; i < offset + len; i++) {
				int digit = Character.digit(b[i], 16);
				if (digit < 0)
					return def;
				value = value << 4 | digit;
			}
			return value;
		}
		return parseInt(b, offset, len, def);
	}
}
