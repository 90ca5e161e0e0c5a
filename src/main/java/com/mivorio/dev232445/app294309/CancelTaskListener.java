package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Cancelling stops the running trackTask and clears the track info. With no task, dialog 3 is not
 * removed here.
 */
final class CancelTaskListener
        implements DialogInterface.OnCancelListener {
    final Podcast6527 podcast;

    CancelTaskListener(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.podcast.trackTask != null) {
            this.podcast.trackTask.cancel(true);
            this.podcast.pendingTrackInfoItem = null;
            this.podcast.trackTask = null;
            this.podcast.removeDialog(3);
        }
    }
}
