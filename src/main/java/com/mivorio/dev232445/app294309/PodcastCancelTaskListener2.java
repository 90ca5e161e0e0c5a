/*
 * Cancelling the dialog while a track info task exists cancels that task with interruption
 * allowed, clears pendingTrackItem and the task reference, and removes dialog 3; otherwise nothing
 * happens.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastCancelTaskListener2
implements DialogInterface.OnCancelListener {
    final Podcast6532 podcast;

    PodcastCancelTaskListener2(Podcast6532 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.podcast.trackInfoTask != null) {
            this.podcast.trackInfoTask.cancel(true);
            this.podcast.pendingTrackItem = null;
            this.podcast.trackInfoTask = null;
            this.podcast.removeDialog(3);
        }
    }
}
