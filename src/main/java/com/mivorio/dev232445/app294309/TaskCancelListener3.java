/*
 * When the dialog is cancelled while a track-info task exists, cancels that task with interruption
 * allowed, clears the pending item and task, and removes dialog 3; with no task it does nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class TaskCancelListener3 implements DialogInterface.OnCancelListener
{
    final Podcast6535 podcast;
    
    TaskCancelListener3(final Podcast6535 podcast) {
        this.podcast = podcast;
    }
    
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.podcast.trackInfoTask != null) {
            this.podcast.trackInfoTask.cancel(true);
            Podcast6535.clearTrackInfoItem(this.podcast);
            Podcast6535.clearTrackInfoTask(this.podcast);
            this.podcast.removeDialog(3);
        }
    }
}
