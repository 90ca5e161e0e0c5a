/*
 * Forwards each click to episode.pausePlayback; the byte parameter of the package constructor is
 * ignored and only delegates to the private one.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

// Play button listener
final class PlayClickListener6 implements View.OnClickListener {
	final Podcast6533_Episode episode;
	
	private PlayClickListener6(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	PlayClickListener6(final Podcast6533_Episode episode, final byte unused) {
		this(episode);
	}
	
	@Override
	public final void onClick(View view) {
		episode.pausePlayback();
	}
}
