/*
 * Checks StrBuf's parsing and in-place editing. It also checks that a StrBuf used as a HashMap key
 * matches another StrBuf holding the same characters, however that one was built.
 */
package com.dorrenix.minifc.ministl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StrBufTest {
	@Test
	public void parsesAndEdits() {
		StrBuf info = StrBuf.newInstance("-8,Name");
		StrBuf length = info.substring(0, info.indexOf(','));
		assertEquals(-8, length.parseInt());
		assertEquals("Name", info.substring(info.indexOf(',') + 1).toString());
		// substring(0, 8) on a 7-character text gives back the whole text instead of failing.
		assertEquals("FPS:5.0", StrBuf.newInstance("FPS:5.0").substring(0, 8).toString());

		StrBuf dir = StrBuf.newInstance(" (0,-1,0)\t");
		// trim drops the listed characters (space, tab, quote and parentheses) from both ends, and
		// keeps those inside.
		dir.trim(" \t\"()");
		assertEquals("0,-1,0", dir.toString());

		StrBuf value = StrBuf.newInstance("old text");
		// valueOf replaces the old contents with the number's digits, so append goes on from "16".
		value.valueOf(16);
		value.append("k ");
		assertEquals("16k ", value.toString());

		// The 0x prefix is read as hex, and plain -1 comes back as -1.
		assertEquals(0x00FF80, StrBuf.newInstance("0x00ff80").toColor());
		assertEquals(-1, StrBuf.newInstance("-1").toColor());
		assertNull(StrBuf.newInstance((StrBuf) null));
	}

	@Test
	public void equalTextMakesEqualKeys() {
		StrBuf a = StrBuf.newInstance("font");
		StrBuf b = StrBuf.newInstance();
		b.append("fo");
		b.append('n');
		b.append("t");
		assertTrue(a.equals("font"));
		assertFalse(a.equals("fon"));
		assertEquals(0, a.compareTo("font"));

		HashMap map = new HashMap();
		Object value = new Object();
		map.put(a, value);
		// b was built piece by piece yet finds a's entry, so equal text gives an equal hash and
		// equality.
		assertSame(value, map.get(b));
		map.put(7, value);
		assertSame(value, map.get(7));
		assertNull(map.get(StrBuf.newInstance("Font")));
	}
}
