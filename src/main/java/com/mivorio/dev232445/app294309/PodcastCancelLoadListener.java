package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Cancels trackInfoTask with the interrupt flag set and clears the loading state. With no
 * trackInfoTask, a cancel does nothing.
 */
final class PodcastCancelLoadListener implements DialogInterface.OnCancelListener {
    final Podcast6528 podcast;

    PodcastCancelLoadListener(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override public void onCancel(DialogInterface dialog) {
        if (podcast.trackInfoTask != null) {
            podcast.trackInfoTask.cancel(true);
            podcast.gettingTrackInfoItem = null;
            podcast.trackInfoTask = null;
            podcast.removeDialog(3);
        }
    }
}
