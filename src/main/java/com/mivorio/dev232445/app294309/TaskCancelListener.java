package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Podcast6522 podcast;

    TaskCancelListener(final Podcast6522 value) {
        this.podcast = value;
    }

    /**
     * Does nothing when no load task exists; otherwise the task is cancelled and the info state
     * and dialog 3 cleared.
     */
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.podcast.loadTask != null) {
            // true lets cancel interrupt the task's running thread.
            this.podcast.loadTask.cancel(true);
            Podcast6522.resetInfoState(this.podcast);
            Podcast6522.clearInfoFields(this.podcast);
            this.podcast.removeDialog(3);
        }
    }
}
