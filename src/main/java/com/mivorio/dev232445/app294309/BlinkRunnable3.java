package com.mivorio.dev232445.app294309;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
	final Podcast6533_Episode episode;
	
	BlinkRunnable3(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public final void run() {
		// Each run toggles visibility and flips seeking, so repeated posts make the time label
		// blink.
		if(episode.currentTimeText != null) {
			if(episode.seeking) {
				episode.currentTimeText.setVisibility(View.VISIBLE);
			} else {
				episode.currentTimeText.setVisibility(View.INVISIBLE);
			}
			episode.seeking = !episode.seeking;
		}
	}
}
