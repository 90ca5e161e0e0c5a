/*
 * Alternates the visibility of the episode's current-time text on each run, so posting it
 * repeatedly makes the text blink.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeBlinkRunnable7 implements Runnable {
	final Podcast6538_Episode episode;

	EpisodeBlinkRunnable7(Podcast6538_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		if (episode.currentTimeText != null) {
			if (episode.playerBound) {
				episode.currentTimeText.setVisibility(View.VISIBLE);
			}
			else {
				episode.currentTimeText.setVisibility(View.INVISIBLE);
			}
			// Inverting the flag makes the next run show the opposite state.
			episode.playerBound = !episode.playerBound;
		}
	}
}
