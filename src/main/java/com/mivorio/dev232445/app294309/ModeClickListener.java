package com.mivorio.dev232445.app294309;

import android.view.View;

// Mode button listener
final class ModeClickListener implements View.OnClickListener {
	final Podcast6533_Episode episode;
	
	private ModeClickListener(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	/**
	 * The byte argument is ignored; this constructor only delegates.
	 */
	ModeClickListener(final Podcast6533_Episode episode, final byte unused) {
		this(episode);
	}
	
	@Override
	public final void onClick(final View view) {
		// Every click plays with the episode's current playMode.
		episode.play(episode.playMode);
	}
}
