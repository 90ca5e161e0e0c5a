package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Cancels infoTask with the interrupt flag set and clears the loading state. With no infoTask, a
 * cancel does nothing.
 */
final class PodcastCancelLoadListener implements DialogInterface.OnCancelListener {
    final Podcast6528 podcast;

    PodcastCancelLoadListener(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override public void onCancel(DialogInterface dialog) {
        if (podcast.playlistTask != null) {
            podcast.playlistTask.cancel(true);
            podcast.gettingTrackInfoItem = null;
            podcast.playlistTask = null;
            podcast.removeDialog(3);
        }
    }
}
