/*
 * Dialog cancel listener for the podcast screen. When a cache-state task exists, it cancels the
 * task with interruption allowed, refreshes and clears the track info, and removes dialog 3. With
 * no task, cancelling does nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener {
    final Podcast6524 podcast;

    TaskCancelListener2(Podcast6524 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(podcast.cacheStateTask != null) {
            podcast.cacheStateTask.cancel(true);
            podcast.updateTrackInfoDialog();
            podcast.clearTrackInfo();
            podcast.removeDialog(3);
        }
    }
}
