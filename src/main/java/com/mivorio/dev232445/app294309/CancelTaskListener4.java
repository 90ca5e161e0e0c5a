/*
 * Dialog cancel handler for a running track-info lookup. It cancels the task with interruption,
 * clears the pending item and the task reference, and removes dialog 3.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelTaskListener4 implements DialogInterface.OnCancelListener {
    final Podcast6537 podcast;

    CancelTaskListener4(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        // With no task running, nothing is cleared or removed.
        if (this.podcast.trackInfoTask != null) {
            this.podcast.trackInfoTask.cancel(true);
            this.podcast.pendingTrackInfoItem = null;
            this.podcast.trackInfoTask = null;
            this.podcast.removeDialog(3);
        }
    }
}
