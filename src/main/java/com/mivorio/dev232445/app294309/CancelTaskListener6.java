package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * With no syncTask set, cancelling the dialog does nothing here.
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
        if (podcast.syncTask != null) {
            // true allows the running background thread to be interrupted.
            podcast.syncTask.cancel(true);
            podcast.unbindDrawables();
            podcast.removeProgressDialog();
            podcast.removeDialog(3);
        }
    }
}
