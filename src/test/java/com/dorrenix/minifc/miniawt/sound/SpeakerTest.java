package com.dorrenix.minifc.miniawt.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrenix.stubs.HostTestRunner;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(HostTestRunner.class)
public class SpeakerTest {
	/**
	 * Pausing holds what plays and resuming lets only that go on; switched off, the speaker stops
	 * and plays nothing, music included. Robolectric's MediaPlayer plays an asset once told its
	 * length.
	 */
	@Test
	public void pauseHoldsWhatPlaysAndTheSwitchSilencesAll() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		MIDlet.assetManager = RuntimeEnvironment.getApplication().getAssets();
		Speaker speaker = new Speaker();
		Sound music = new Sound("/gui/title.wav", true), whistle = new Sound("/gui/whistle0.wav", false);

		speaker.loopSound(music);
		speaker.pauseAllSounds();
		speaker.playSound(whistle);
		assertFalse(speaker.isSoundPlaying(music));
		speaker.resumeAllSounds();
		assertTrue(speaker.isSoundPlaying(music) && speaker.isSoundPlaying(whistle));

		speaker.setSwitch(false);
		speaker.loopSound(music);
		speaker.playSound(whistle);
		assertFalse(speaker.isSoundPlaying(music) || speaker.isSoundPlaying(whistle));
	}
}
