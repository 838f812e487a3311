package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Sounds are stocked by full resource name, so a sound asked for twice is loaded once.
 */
public class SoundWarehouse {
	private Hashtable stock = new Hashtable();

	public Sound getSound(String docBase, String src, boolean prepared) {
		String name = StringUtil.makeFullResourceName(docBase, src);
		Sound sound = (Sound) stock.get(name);
		if (sound == null) {
			sound = new Sound(name, prepared);
			stock.put(name, sound);
		}
		return sound;
	}

	/**
	 * Destructs and drops the sounds of a template entry. An entry is named after its file, as in
	 * "whistle0=type=Sound, src=whistle0.wav", so key matches a stocked file name without its
	 * directory and extension.
	 */
	public void removeSound(String key) {
		Enumeration names = stock.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			int start = name.lastIndexOf('/') + 1;
			int end = name.lastIndexOf('.');
			if (end < start) {
				end = name.length();
			}
			if (name.substring(start, end).equals(key)) {
				((Sound) stock.remove(name)).destruct();
			}
		}
	}

	public void cleanStock() {
		Enumeration sounds = stock.elements();
		while (sounds.hasMoreElements()) {
			((Sound) sounds.nextElement()).destruct();
		}
		stock.clear();
	}
}
