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
        if (podcast.infoTask != null) {
            podcast.infoTask.cancel(true);
            Podcast6528.resetTrackInfoState(podcast);
            Podcast6528.hideTrackInfoLoading(podcast);
            podcast.removeDialog(3);
        }
    }
}
