/*
 * When its dialog is cancelled while a track info load is running, cancels that task with
 * interruption, forgets the pending item and the task, and removes dialog 3; with no task it does
 * nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Podcast6530 podcast;

    CancelLoadListener(Podcast6530 podcast6530) {
        this.podcast = podcast6530;
    }

    public void onCancel(DialogInterface dialogInterface) {
        if (this.podcast.trackInfoTask != null) {
            this.podcast.trackInfoTask.cancel(true);
            this.podcast.pendingTrackInfoItem = null;
            this.podcast.trackInfoTask = null;
            this.podcast.removeDialog(3);
        }
    }
}
