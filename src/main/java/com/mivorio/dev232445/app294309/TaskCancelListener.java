/*
 * On dialog cancel, stops any running currentTask with cancel(true), clears the pending item and
 * the task, and removes dialog 3; with no task set, it does nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Podcast6522 podcast;

    TaskCancelListener(final Podcast6522 value) {
        this.podcast = value;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.podcast.currentTask != null) {
            this.podcast.currentTask.cancel(true);
            this.podcast.pendingItem = null;
            this.podcast.currentTask = null;
            this.podcast.removeDialog(3);
        }
    }
}
