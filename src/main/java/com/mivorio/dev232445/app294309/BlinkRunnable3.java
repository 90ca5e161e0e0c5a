package com.mivorio.dev232445.app294309;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
	final Podcast6533_Episode episode;
	
	BlinkRunnable3(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public final void run() {
		// Each run toggles visibility and flips loading, so repeated posts make the time label
		// blink.
		if(episode.timeCurrentView != null) {
			if(episode.loading) {
				episode.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				episode.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			episode.loading = !episode.loading;
		}
	}
}
