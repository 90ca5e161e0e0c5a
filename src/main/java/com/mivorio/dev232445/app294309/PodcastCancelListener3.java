/*
 * Clears the podcast's track-info showing flag when the dialog is cancelled, for example with the
 * back button.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastCancelListener3 implements DialogInterface.OnCancelListener {
	final Podcast6538 podcast;

	PodcastCancelListener3(Podcast6538 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		podcast.showingTrackInfo = false;
	}
}
