package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog stops a pending track-info task and forgets its item.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast6542 podcast;

    ProgressCancelListener(Podcast6542 activity) {
        podcast = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no track-info task exists.
        if(podcast.loadTask != null) {
            // Passing true interrupts the background thread if it is already running.
            podcast.loadTask.cancel(true);
            podcast.trackInfoItem = null;
            podcast.loadTask = null;
            podcast.removeDialog(3);
        }
    }
}
