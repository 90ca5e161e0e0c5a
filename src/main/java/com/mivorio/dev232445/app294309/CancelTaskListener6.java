/*
 * Cancels a pending track info lookup when its dialog is cancelled, clearing the task and item on
 * the Podcast6540 screen and removing dialog 3.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * With no trackInfoTask set, cancelling the dialog does nothing here.
 */
final class CancelTaskListener6 implements DialogInterface.OnCancelListener {
    private final Podcast6540 podcast;
    
    CancelTaskListener6(Podcast6540 _podcast)
    {
        podcast = _podcast;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        if (podcast.trackInfoTask != null) {
            // The task is cancelled before its fields are cleared, leaving both null as the
            // metadata callbacks do once they finish.
            podcast.trackInfoTask.cancel(true);
            podcast.trackInfoItem = null;
            podcast.trackInfoTask = null;
            podcast.removeDialog(3);
        }
    }
}
