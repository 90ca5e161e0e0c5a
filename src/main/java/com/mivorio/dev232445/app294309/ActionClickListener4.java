/*
 * Click handler that starts playback on the episode screen, passing the episode's own playMode as
 * the mode.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class ActionClickListener4 implements View.OnClickListener {

	final Podcast6535_Episode episode;

	ActionClickListener4(Podcast6535_Episode activity) {
		episode = activity;
	}

	@Override
	public final void onClick(View view) {
		episode.startPlayback(episode.playMode);
	}
}
