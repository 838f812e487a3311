package com.dorrenix.minifc.ministl;

/**
 * A growable list of objects. Elements live in buffer[bufferOffset .. bufferOffset+size-1];
 * buffer is replaced when the list grows, so callers re-read it after adding.
 */
public class ArrayList {
	public Object[] buffer;
	public int bufferOffset;
	public int size;
	/** Debug label; may be null. */
	public String name;
	/** Growth in percent of the current capacity. */
	private int increment;

	public ArrayList(int capacity) {
		this(capacity, 50, null);
	}

	public ArrayList(int capacity, String name) {
		this(capacity, 50, name);
	}

	public ArrayList(int capacity, int increment, String name) {
		buffer = new Object[capacity];
		this.increment = increment;
		this.name = name;
	}

	public void addElement(Object element) {
		if (buffer == null || bufferOffset + size == buffer.length) {
			int capacity = buffer == null ? 0 : buffer.length - bufferOffset;
			Object[] grown = new Object[capacity + capacity * increment / 100 + 1];
			if (size != 0)
				System.arraycopy(buffer, bufferOffset, grown, 0, size);
			buffer = grown;
			bufferOffset = 0;
		}
		buffer[bufferOffset + size++] = element;
	}

	public Object elementAt(int index) {
		return buffer[bufferOffset + index];
	}

	/**
	 * Note the argument order: index first.
	 */
	public void setElementAt(int index, Object element) {
		buffer[bufferOffset + index] = element;
	}

	public int indexOf(Object element) {
		for (int i = 0; i < size; i++) {
			if (buffer[bufferOffset + i].equals(element))
				return i;
		}
		return -1;
	}

	public boolean contains(Object element) {
		return indexOf(element) != -1;
	}

	/**
	 * Removes the first element for which element.equals(obj) holds; the element is the
	 * receiver, so an element class may match a name given as a String.
	 */
	public void removeElement(Object obj) {
		for (int i = 0; i < size; i++) {
			if (buffer[bufferOffset + i].equals(obj)) {
				removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * The first element whose equals(name) holds, or null.
	 */
	public Object elementByName(String name) {
		for (int i = 0; i < size; i++) {
			Object element = buffer[bufferOffset + i];
			if (element.equals(name))
				return element;
		}
		return null;
	}

	public void removeElementAt(int index) {
		int start = bufferOffset + index;
		System.arraycopy(buffer, start + 1, buffer, start, size - index - 1);
		buffer[bufferOffset + --size] = null;
	}

	public void removeAllElements() {
		removeAllElements(true);
	}

	/**
	 * With clearSlots false the references are left in the buffer, which suits per-frame queues
	 * that are refilled at once.
	 */
	public void removeAllElements(boolean clearSlots) {
		if (clearSlots) {
			for (int i = 0; i < size; i++)
				buffer[bufferOffset + i] = null;
		}
		size = 0;
	}

	/**
	 * Releases the storage only; the elements are not destructed.
	 */
	public void destruct() {
		buffer = null;
		bufferOffset = 0;
		size = 0;
	}
}
