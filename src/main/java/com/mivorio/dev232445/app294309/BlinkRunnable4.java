/*
 * Each run toggles currentTimeText between visible and invisible, using isActive as the phase, so
 * reposting it makes the label blink.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class BlinkRunnable4 implements Runnable {

	final Podcast6535_Episode episode;

	BlinkRunnable4(Podcast6535_Episode activity) {
		episode = activity;
	}

	@Override
	public final void run() {
		if (episode.currentTimeText != null) {
			if (episode.isActive) {
				episode.currentTimeText.setVisibility(View.VISIBLE);
			} else {
				episode.currentTimeText.setVisibility(View.INVISIBLE);
			}
		} else {
			// Without the view the flag is left unflipped.
			return;
		}

		episode.isActive = !episode.isActive;
	}
}
