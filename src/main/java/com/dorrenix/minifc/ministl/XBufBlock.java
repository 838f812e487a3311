package com.dorrenix.minifc.ministl;

/**
 * A reusable scratch block of one buffer type.
 */
public class XBufBlock {
	public Object buffer;
	public int offset;
	public int size;
	private int type;

	public XBufBlock(int type) {
		this.type = type;
	}

	/**
	 * buffer[offset .. offset+size-1] holds at least the requested elements; their contents are
	 * undefined.
	 */
	public void alloc(int size) {
		buffer = XBufHeap.getJavaArray(type, size);
		offset = 0;
		this.size = size;
	}

	public void free() {
		buffer = null;
		size = 0;
	}
}
