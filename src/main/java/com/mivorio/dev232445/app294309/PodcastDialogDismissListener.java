/*
 * Resets the podcast's track-info showing flag when any dialog button is clicked, whichever button
 * the which argument names.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastDialogDismissListener implements DialogInterface.OnClickListener {
	final Podcast6538 podcast;

	PodcastDialogDismissListener(Podcast6538 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		podcast.showingTrackInfo = false;
	}
}
