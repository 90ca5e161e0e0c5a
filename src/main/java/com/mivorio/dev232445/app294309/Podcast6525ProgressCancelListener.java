/*
 * When the attached dialog is cancelled, a pending track info task is cancelled with interruption,
 * the pending item and task fields are cleared, and dialog 3 is removed; with no task pending,
 * cancelling does nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

// Cancelling the "getting track info" dialog cancels the pending track info task.
final class Podcast6525ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Podcast6525 podcast;

    Podcast6525ProgressCancelListener(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (podcast.trackInfoTask != null) {
            podcast.trackInfoTask.cancel(true);
            podcast.trackInfoItem = null;
            podcast.trackInfoTask = null;
            podcast.removeDialog(3);
        }
    }
}
