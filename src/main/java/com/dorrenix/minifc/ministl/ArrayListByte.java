package com.dorrenix.minifc.ministl;

/**
 * A growable list of bytes. Callers read and write buffer[bufferOffset .. bufferOffset+size-1]
 * directly; buffer is replaced when the list grows or is trimmed.
 */
public class ArrayListByte {
	public byte[] buffer;
	public int bufferOffset;
	public int size;
	/** Growth in percent of the current capacity. */
	private int increment;

	public ArrayListByte(int capacity, int increment) {
		buffer = new byte[capacity];
		this.increment = increment;
	}

	public void addElement(byte element) {
		if (buffer == null || bufferOffset + size == buffer.length) {
			int capacity = buffer == null ? 0 : buffer.length - bufferOffset;
			resize(capacity + capacity * increment / 100 + 1);
		}
		buffer[bufferOffset + size++] = element;
	}

	public void trimToSize() {
		if (buffer.length != size)
			resize(size);
	}

	/**
	 * An independent copy.
	 */
	public ArrayListByte getClone() {
		ArrayListByte clone = new ArrayListByte(size, increment);
		System.arraycopy(buffer, bufferOffset, clone.buffer, 0, size);
		clone.size = size;
		return clone;
	}

	public void destruct() {
		buffer = null;
		bufferOffset = 0;
		size = 0;
	}

	private void resize(int capacity) {
		byte[] resized = new byte[capacity];
		if (size != 0)
			System.arraycopy(buffer, bufferOffset, resized, 0, size);
		buffer = resized;
		bufferOffset = 0;
	}
}
