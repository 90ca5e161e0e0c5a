/*
 * Starts playback when clicked, handing the episode's current playMode value to its play method.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeActionClickListener4 implements View.OnClickListener {
	final Podcast6537_Episode episode;

	EpisodeActionClickListener4(Podcast6537_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onClick(View view) {
		episode.play(episode.playMode);
	}
}
