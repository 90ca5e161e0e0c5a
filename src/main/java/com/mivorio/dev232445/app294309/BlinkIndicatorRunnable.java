package com.mivorio.dev232445.app294309;

import android.view.View;

final class BlinkIndicatorRunnable implements Runnable {

	final Podcast6536 podcast;

	BlinkIndicatorRunnable(Podcast6536 activity) {
		podcast = activity;
	}

	/**
	 * Each run flips the visibility of currentTimeView through infoDialogShown, so posting it
	 * repeatedly makes the time label blink.
	 */
	@Override
	public final void run() {
		if (podcast.currentTimeView != null) {
			if (podcast.infoDialogShown) {
				podcast.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				podcast.currentTimeView.setVisibility(View.INVISIBLE);
			}
		} else {
			return;
		}

		podcast.infoDialogShown = !podcast.infoDialogShown;
	}
}
