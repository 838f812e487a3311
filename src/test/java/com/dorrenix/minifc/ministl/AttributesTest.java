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
		assertEquals(50, a.getAttributeInt("width", 0));
		assertEquals(7, a.getAttributeInt("x", 7));
		assertNull(a.getAttribute("noValue"));
		assertNull(a.getAttributeString("missing"));
		a.clear();
		assertNull(a.getAttribute("type"));
	}

	@Test
	public void readsTypedValuesWithDefaults() {
		Attributes a = new Attributes();
		a.load(StrBuf.newInstance("Action=startGame, PlayerName=Ann B, Track=-2, c1=0xFFcc00, c2=-1, c3=#FF0000,"
				+ " b1=TRUE, b2=no, f=1.5"), ',', '=');
		assertEquals("Ann B", a.getAttributeString("PlayerName"));
		assertEquals(-2, a.getAttributeInt("Track"));
		assertEquals(0, a.getAttributeInt("Vehicle"));
		assertEquals(0xFFCC00, a.getAttributeColor("c1", 5));
		assertEquals(-1, a.getAttributeColor("c2", 5));
		assertEquals(5, a.getAttributeColor("c3", 5));
		assertEquals(5, a.getAttributeColor("c4", 5));
		assertEquals(true, a.getAttributeBool("b1", false));
		assertEquals(true, a.getAttributeBool("b2", true));
		assertEquals(1.5f, a.getAttributeFloat("f", 0), 0);
		assertEquals(-1000f, a.getAttributeFloat("Action", -1000), 0);
	}
}
