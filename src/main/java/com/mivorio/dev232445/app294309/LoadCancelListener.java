/*
 * When its dialog is cancelled, cancels the pending track-info task with cancel(true), forgets
 * both the task and pendingTrackInfoItem, and removes dialog 3. When no task is pending, none of
 * this happens.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class LoadCancelListener
        implements DialogInterface.OnCancelListener {
    final Podcast6523 podcast;

    LoadCancelListener(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(LoadCancelListener.this.podcast.trackInfoTask != null)
        {
            LoadCancelListener.this.podcast.trackInfoTask.cancel(true);
            LoadCancelListener.this.podcast.pendingTrackInfoItem = null;
            LoadCancelListener.this.podcast.trackInfoTask = null;
            LoadCancelListener.this.podcast.removeDialog(3);
        }
    }
}
