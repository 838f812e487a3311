package com.dorrenix.minifc.ministl;

import javax.microedition.lcdui.Graphics;

/**
 * A heap of relocatable blocks in one backing array. Android never creates one (Application
 * skips the heaps when osType is 2), so blocks always fall back to plain Java arrays from
 * getJavaArray.
 */
public class XBufHeap {
	/**
	 * A buffer owner whose block can be moved; the setters are called when the block is assigned.
	 */
	public static interface Compactable {
		int getBufferType();

		Object getBuffer();

		int getBufferOffset();

		int getBufferSize();

		void setBuffer(Object buffer);

		void setBufferOffset(int offset);

		void setBufferSize(int size);
	}

	/**
	 * Per type, log2 of the bytes per element: small char[], medium short[], large int[], system
	 * Object[] (references counted as 4 bytes), music byte[], image int[].
	 */
	public static int[] bitMove = { 1, 1, 2, 2, 0, 2 };
	public static String[] strType = { "small", "medium", "large", "system", "music", "image" };

	public int type;
	/** In elements. */
	public int capacity;
	public Object buffer;

	public XBufHeap(Object owner, int type, int capacity) {
		this.type = type;
		this.capacity = capacity;
		this.buffer = getJavaArray(type, capacity);
	}

	/**
	 * A plain array of the element type of the given buffer type.
	 */
	public static Object getJavaArray(int type, int size) {
		switch (type) {
		case 0:
			return new char[size];
		case 1:
			return new short[size];
		case 3:
			return new Object[size];
		case 4:
			return new byte[size];
		default:
			return new int[size];
		}
	}

	public void alloc(Compactable block, int size, boolean copy) {
	}

	public void free(Compactable block) {
	}

	public void _gc() {
	}

	public void dumpInfo() {
	}

	public void renderMonitor(Graphics g, int x, int y) {
	}
}
