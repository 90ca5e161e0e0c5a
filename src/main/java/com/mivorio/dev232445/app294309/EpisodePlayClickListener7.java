/*
 * Pauses the episode's playback when the view is tapped, delegating entirely to the episode's
 * pause method.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayClickListener7 implements View.OnClickListener {
	final Podcast6537_Episode episode;

	EpisodePlayClickListener7(Podcast6537_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.pause();
	}
}
