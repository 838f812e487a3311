/*
 * Tests how Attributes parses comma-separated key=value text, and its typed getters that take a
 * default.
 */
package com.dorrenix.minifc.ministl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttributesTest {
	@Test
	public void parsesTemplateValue() {
		Attributes a = new Attributes(StrBuf.newInstance(
				" type = Light , dir=(0,-1,0), model=(a;b), width=50%, text= Quit Now ? ,noValue, x=CENTER"));
		assertTrue(a.getAttribute("type").equals("Light"));
		assertTrue(a.getAttribute("dir").equals("(0,-1,0)"));
		assertTrue(a.getAttribute("model").equals("(a;b)"));
		assertEquals("Quit Now ?", a.getAttributeString("text"));
		// The value "50%" reads as 50.
		assertEquals(50, a.getAttributeInt("width", 0));
		// CENTER yields the given default, 7.
		assertEquals(7, a.getAttributeInt("x", 7));
		assertNull(a.getAttribute("noValue"));
		assertNull(a.getAttributeString("missing"));
		a.clear();
		assertNull(a.getAttribute("type"));
	}

	@Test
	public void readsTypedValues() {
		Attributes a = new Attributes();
		// The separators are passed in; "Ann B" keeps its inner space.
		a.load(StrBuf.newInstance("PlayerName=Ann B, Track=-2, c1=0xFFcc00, b1=TRUE, f=1.5"), ',', '=');
		assertEquals("Ann B", a.getAttributeString("PlayerName"));
		assertEquals(-2, a.getAttributeInt("Track"));
		// The 0x prefix and mixed-case hex digits are accepted, and the default 5 is not used.
		assertEquals(0xFFCC00, a.getAttributeColor("c1", 5));
		assertEquals(true, a.getAttributeBool("b1", false));
		assertEquals(1.5f, a.getAttributeFloat("f", 0), 0);
	}
}
