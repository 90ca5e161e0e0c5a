package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener {

    final Podcast6521 podcast;

    DialogCancelTaskListener(Podcast6521 podcast) {
        this.podcast = podcast;
    }

    /**
     * Cancels trackInfoTask and undoes the loading state. With no task, dialog 3 is not removed here.
     */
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
