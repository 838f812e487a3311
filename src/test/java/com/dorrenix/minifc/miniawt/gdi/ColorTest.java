package com.dorrenix.minifc.miniawt.gdi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorTest {
	/** The weight is a's: 255 gives a, 0 gives b, between blends; the alpha stays b's. */
	@Test
	public void modulateWeighsTheFirstColour() {
		assertEquals(0xFF102030, Color.modulate(0x102030, 0xFFFFFFFF, 255));
		assertEquals(0xFFFFFFFF, Color.modulate(0x102030, 0xFFFFFFFF, 0));
		assertEquals(0xFF7F7F7F, Color.modulate(0x000000, 0xFFFFFFFF, 128));
	}
}
