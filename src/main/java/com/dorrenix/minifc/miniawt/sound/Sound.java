package com.dorrenix.minifc.miniawt.sound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * A sound read from the assets and played by a MediaPlayer. One that cannot be opened, decoded
 * or played stays silent.
 */
public class Sound {
	private String fullResourceName;
	private MediaPlayer player;
	private boolean loadFailed;
	/** Set while it is held by Speaker.pauseAllSounds. */
	boolean pausedByAll;

	/**
	 * fullResourceName is a path such as "/gui/whistle0.wav". A prepared sound is loaded now,
	 * others when first played.
	 */
	public Sound(String fullResourceName, boolean prepared) {
		this.fullResourceName = fullResourceName;
		if (prepared)
			load();
	}

	private boolean load() {
		if (player == null && !loadFailed) {
			MediaPlayer mp = new MediaPlayer();
			try {
				String path = fullResourceName.charAt(0) == '/' ? fullResourceName.substring(1) : fullResourceName;
				AssetFileDescriptor afd = MIDlet.assetManager.openFd(path);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
				mp.prepare();
				player = mp;
			} catch (IOException e) {
				mp.release();
				loadFailed = true;
			} catch (RuntimeException e) {
				// e.g. a format the media framework cannot take
				mp.release();
				loadFailed = true;
			}
		}
		return player != null;
	}

	/** Plays from the start, looping or once. */
	synchronized void play(boolean looping) {
		if (load()) {
			try {
				player.setLooping(looping);
				player.seekTo(0);
				player.start();
			} catch (IllegalStateException e) {
				// a player in its Error state
				player.release();
				player = null;
				loadFailed = true;
			}
		}
	}

	synchronized boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	synchronized void pause() {
		if (isPlaying()) {
			player.pause();
			pausedByAll = true;
		}
	}

	synchronized void resume() {
		if (pausedByAll && player != null)
			player.start();
		pausedByAll = false;
	}

	synchronized void stop() {
		if (isPlaying())
			player.pause();
		pausedByAll = false;
	}

	public synchronized void destruct() {
		if (player != null) {
			player.release();
			player = null;
		}
		pausedByAll = false;
	}
}
