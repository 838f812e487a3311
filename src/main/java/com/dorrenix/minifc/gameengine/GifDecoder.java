/*
 * Decodes a GIF byte stream in the constructor, walking its blocks from the logical screen
 * descriptor onward. A graphic control extension sets the disposal, delay and transparent index
 * for the next image. Each image's LZW indices come from decodeLzw and are painted onto one shared
 * canvas in the row order given by rowOrder. A copy of the canvas is stored with its delay after
 * each image, and the disposal then prepares the canvas for the next image. Every read goes
 * through pos and u8, which yields 0 past the end of data.
 */
package com.dorrenix.minifc.gameengine;

/**
 * Decodes the frames of a GIF into ARGB pixels of the logical screen size; each frame is drawn
 * over the previous one as that one's disposal method says. Android's decoder yields the first
 * frame only. Pixels left transparent get alpha 0 and the RGB of the transparent colour.
 */
final class GifDecoder {
	int width, height;
	int frameNum;
	int[][] frames = new int[4][];
	/**
	 * In 1/100 s, as stored in the file.
	 */
	int[] delays = new int[4];
	/**
	 * RGB of the first transparent colour met; -1 when the GIF has none.
	 */
	int transparentColor = -1;

	private byte[] data;
	private int pos;

	GifDecoder(byte[] data, boolean firstFrameOnly) {
		this.data = data;
		pos = 6;
		width = u16();
		height = u16();
		int flags = u8();
		// Skips the background colour index and pixel aspect ratio bytes.
		pos += 2;
		// The low three bits n give 2 << n entries, e.g. n = 7 gives 256.
		int[] globalTable = (flags & 0x80) != 0 ? readTable(2 << (flags & 7)) : null;
		int[] canvas = new int[width * height];
		int disposal = 0, delay = 0, transIndex = -1;
		while (pos < data.length) {
			int block = u8();
			if (block == 0x21) {
				if (u8() == 0xF9) {
					pos++;
					int f = u8();
					disposal = (f >> 2) & 7;
					delay = u16();
					int index = u8();
					// The index counts only when flag bit 0 is set; it stays -1 otherwise.
					transIndex = (f & 1) != 0 ? index : -1;
					pos++;
				} else {
					skipBlocks();
				}
			} else if (block == 0x2C) {
				int fx = u16(), fy = u16(), fw = u16(), fh = u16();
				int f = u8();
				int[] table = (f & 0x80) != 0 ? readTable(2 << (f & 7)) : globalTable;
				byte[] indices = decodeLzw(fw * fh);
				if (transIndex >= 0 && transparentColor == -1)
					transparentColor = table[transIndex] & 0xFFFFFF;
				// Disposal 3 restores the canvas as it was before this image, so the copy is taken
				// before any pixel is written.
				int[] previous = disposal == 3 ? canvas.clone() : null;
				int[] rows = rowOrder(fh, (f & 0x40) != 0);
				for (int r = 0; r < fh; r++) {
					int cy = fy + rows[r];
					for (int c = 0; c < fw && cy < height; c++) {
						int index = indices[r * fw + c] & 0xFF;
						// Transparent indices leave the canvas pixel unchanged, so earlier frames
						// show through; columns past the screen width are dropped.
						if (index != transIndex && fx + c < width)
							canvas[cy * width + fx + c] = table[index];
					}
				}
				// Capacity doubles when full, e.g. from 4 to 8 frames.
				if (frameNum == frames.length) {
					int[][] moreFrames = new int[frameNum * 2][];
					int[] moreDelays = new int[frameNum * 2];
					System.arraycopy(frames, 0, moreFrames, 0, frameNum);
					System.arraycopy(delays, 0, moreDelays, 0, frameNum);
					frames = moreFrames;
					delays = moreDelays;
				}
				// A copy is stored because the canvas keeps changing with later images.
				frames[frameNum] = canvas.clone();
				delays[frameNum++] = delay;
				if (firstFrameOnly)
					break;
				if (disposal == 2) {
					for (int r = fy; r < fy + fh && r < height; r++) {
						for (int c = fx; c < fx + fw && c < width; c++)
							canvas[r * width + c] = 0;
					}
				} else if (disposal == 3) {
					canvas = previous;
				}
				// A control extension applies only to the image right after it.
				disposal = 0;
				delay = 0;
				transIndex = -1;
			} else {
				break;
			}
		}
		// Pixels no frame has covered keep alpha 0, so they take the colour key too.
		if (transparentColor != -1) {
			for (int i = 0; i < frameNum; i++) {
				int[] frame = frames[i];
				for (int p = frame.length - 1; p >= 0; p--) {
					if (frame[p] >>> 24 == 0)
						frame[p] = transparentColor;
				}
			}
		}
	}

	private int u8() {
		return pos < data.length ? data[pos++] & 0xFF : 0;
	}

	private int u16() {
		// Little-endian, e.g. bytes 0x34, 0x12 give 0x1234.
		return u8() | u8() << 8;
	}

	private int[] readTable(int size) {
		// Always 256 entries, so any 8-bit index stays inside the array; unread entries keep alpha
		// 0.
		int[] table = new int[256];
		for (int i = 0; i < size; i++)
			table[i] = 0xFF000000 | u8() << 16 | u8() << 8 | u8();
		return table;
	}

	private void skipBlocks() {
		int size;
		// Each sub-block is a size byte and that many data bytes; size 0 ends the chain.
		while ((size = u8()) != 0)
			pos += size;
	}

	/**
	 * Interlaced images store rows 0, 8, 16.., then 4, 12.., then 2, 6.., then 1, 3..
	 */
	private static int[] rowOrder(int h, boolean interlaced) {
		int[] rows = new int[h];
		int n = 0;
		if (interlaced) {
			int[] start = {0, 4, 2, 1}, step = {8, 8, 4, 2};
			for (int pass = 0; pass < 4; pass++) {
				// For h = 5 the rows come out as 0, 4, 2, 1, 3.
				for (int r = start[pass]; r < h; r += step[pass])
					rows[n++] = r;
			}
		} else {
			for (; n < h; n++)
				rows[n] = n;
		}
		return rows;
	}

	/**
	 * The LZW image data, read through its sub-blocks up to the block terminator.
	 */
	private byte[] decodeLzw(int pixelCount) {
		int minCodeSize = u8();
		byte[] out = new byte[pixelCount];
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		// With minCodeSize 2, clear is 4, the end code is 5, the first free code is 6, and codes
		// start 3 bits wide.
		int clear = 1 << minCodeSize;
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;
		int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1, next = clear + 2;
		int old = -1, first = 0, bits = 0, datum = 0, n = 0, blockLeft = 0;
		boolean ended = false;
		while (n < pixelCount) {
			while (bits < codeSize) {
				if (blockLeft == 0) {
					blockLeft = u8();
					if (blockLeft == 0) {
						ended = true;
						break;
					}
				}
				// Bytes are packed low bit first, so each new byte goes above the bits already
				// held.
				datum |= u8() << bits;
				bits += 8;
				blockLeft--;
			}
			if (ended)
				break;
			int code = datum & codeMask;
			datum >>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				codeMask = (1 << codeSize) - 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1)
				break;
			if (old == -1) {
				out[n++] = suffix[code];
				old = first = code;
				continue;
			}
			int current = code, sp = 0;
			// A code not yet in the table stands for the previous string plus its own first byte.
			if (code >= next) {
				stack[sp++] = (byte) first;
				code = old;
			}
			// The prefix chain gives bytes last to first, so the stack reverses them on output.
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[sp++] = (byte) first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				// The code width grows when next reaches a power of two, up to 12 bits.
				if ((++next & codeMask) == 0 && next < 4096) {
					codeSize++;
					codeMask = (1 << codeSize) - 1;
				}
			}
			old = current;
			while (sp > 0 && n < pixelCount)
				out[n++] = stack[--sp];
		}
		// Decoding stopped before the terminator, so the rest of the sub-blocks are skipped to
		// leave pos after the image data.
		if (!ended) {
			pos += blockLeft;
			skipBlocks();
		}
		return out;
	}
}
