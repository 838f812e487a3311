package com.dorrenix.minifc.miniawt.sound;

import com.dorrenix.minifc.ministl.ArrayList;

/**
 * Plays sounds. Switched off, it plays nothing, music included. Its methods may be called from the
 * UI thread and the message loop.
 */
public class Speaker {
	private boolean on = true;
	/** Every sound played since the last stopAllSounds. */
	private ArrayList sounds = new ArrayList(8, 50, "Speaker.sounds");

	/** Switching off also stops what plays. */
	public synchronized void setSwitch(boolean on) {
		this.on = on;
		if (!on)
			stopAllSounds();
	}

	/** Plays the sound once from its start; null is ignored. */
	public synchronized void playSound(Sound sound) {
		play(sound, false);
	}

	/** Plays the sound from its start over and over. */
	public synchronized void loopSound(Sound sound) {
		play(sound, true);
	}

	private void play(Sound sound, boolean looping) {
		if (on && sound != null) {
			if (!sounds.contains(sound))
				sounds.addElement(sound);
			sound.play(looping);
		}
	}

	public boolean isSoundPlaying(Sound sound) {
		return sound != null && sound.isPlaying();
	}

	public synchronized void pauseAllSounds() {
		for (int i = 0; i < sounds.size; i++)
			((Sound) sounds.elementAt(i)).pause();
	}

	/** Only the sounds that pauseAllSounds held go on. */
	public synchronized void resumeAllSounds() {
		for (int i = 0; i < sounds.size; i++)
			((Sound) sounds.elementAt(i)).resume();
	}

	public synchronized void stopAllSounds() {
		for (int i = 0; i < sounds.size; i++)
			((Sound) sounds.elementAt(i)).stop();
		sounds.removeAllElements();
	}
}
