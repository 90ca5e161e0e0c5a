/*
 * Shows or hides the podcast's current-time view on alternate runs, giving a blinking effect when
 * posted repeatedly.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PodcastBlinkTask3 implements Runnable {
	final Podcast6538 podcast;

	PodcastBlinkTask3(Podcast6538 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		if (podcast.currentTimeView != null) {
			if (podcast.expandRequested) {
				podcast.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				podcast.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// The ternary simply inverts the flag for the next run.
			podcast.expandRequested =
					podcast.expandRequested ? false : true;
		}
	}
}
