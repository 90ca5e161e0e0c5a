/*
 * Sends every click on its view to the episode screen's pausePlayback, without checking the
 * playback state.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayClickListener9 implements View.OnClickListener {
	private final Podcast6540_Episode episode;

	EpisodePlayClickListener9(Podcast6540_Episode _episode)
	{
		episode = _episode;
	}

	@Override
	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
