package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Cancelling stops the running syncTask and clears the track info. With no task, dialog 3 is not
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
        if (this.podcast.syncTask != null) {
            this.podcast.syncTask.cancel(true);
            Podcast6527.updateTrackInfoView(this.podcast);
            Podcast6527.clearTrackInfo(this.podcast);
            this.podcast.removeDialog(3);
        }
    }
}
