/*
 * On each click, plays the episode in the screen's current mode by passing its playMode field to
 * playWithMode.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeSecondaryClickListener implements View.OnClickListener {
	private final Podcast6540_Episode episode;

	EpisodeSecondaryClickListener(Podcast6540_Episode _episode)
	{
		episode = _episode;
	}

	@Override
	public final void onClick(View v) {
		episode.playWithMode(episode.playMode);
	}
}
