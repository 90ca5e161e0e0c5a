/*
 * Click handler that calls pausePlayback on the episode screen, ignoring which view was clicked.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PlayClickListener7 implements View.OnClickListener {

	final Podcast6535_Episode episode;

	PlayClickListener7(Podcast6535_Episode activity) {
		episode = activity;
	}

	@Override
	public final void onClick(View view) {
		episode.pausePlayback();
	}
}
