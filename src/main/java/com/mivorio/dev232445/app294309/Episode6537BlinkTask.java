/*
 * Flips the episode's current-time view between visible and invisible on each run, so posting it
 * repeatedly makes the view blink.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class Episode6537BlinkTask implements Runnable {
	final Podcast6537_Episode episode;

	Episode6537BlinkTask(Podcast6537_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		if (episode.timeCurrent != null) {
			if (episode.userSeeking) {
				episode.timeCurrent.setVisibility(View.VISIBLE);
			}
			else {
				episode.timeCurrent.setVisibility(View.INVISIBLE);
			}
			// The flag is inverted so the next run picks the opposite visibility.
			episode.userSeeking = !episode.userSeeking;
		}
	}
}
