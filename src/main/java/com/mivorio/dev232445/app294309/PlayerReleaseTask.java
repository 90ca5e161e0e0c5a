package com.mivorio.dev232445.app294309;

import android.media.MediaPlayer;

/**
 * Owns a MediaPlayer and releases it once. Nulling the reference makes a second run do nothing.
 */
final class PlayerReleaseTask implements Runnable {
	private MediaPlayer player; // Not final because, once we run, we null out the reference.
	
	PlayerReleaseTask(MediaPlayer p) {
		this.player = p;
	}
	
	@Override
	public final void run() {
		if(this.player != null) {
			this.player.release();
			this.player = null;
		}
	}
}
