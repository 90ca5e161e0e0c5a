package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Cancelling stops the info task with interruption and clears its state. It does nothing when no
 * task exists.
 */
final class CancelListener implements DialogInterface.OnCancelListener {

    final Podcast6533 podcast;

    CancelListener(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (podcast.infoTask != null) {
            podcast.infoTask.cancel(true);
            Podcast6533.resetTrackInfo(podcast);
            Podcast6533.clearTaskState(podcast);
            podcast.removeDialog(3);
        }
    }

}
