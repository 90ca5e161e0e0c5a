/*
 * When the dialog is cancelled, cancels the cache sync task with interruption, refreshes and
 * resets the track info, and removes dialog 3; with no task it does nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastDownloadCancelListener implements DialogInterface.OnCancelListener {
	final Podcast6538 podcast;

	PodcastDownloadCancelListener(Podcast6538 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (podcast.cacheSyncTask != null) {
			podcast.cacheSyncTask.cancel(true);
			podcast.refreshTrackInfo();
			podcast.resetTrackInfo();
			podcast.removeDialog(3);
		}
	}
}
