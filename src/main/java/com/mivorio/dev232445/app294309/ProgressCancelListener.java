package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog stops a pending refresh and tidies the list.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast6542 podcast;

    ProgressCancelListener(Podcast6542 activity) {
        podcast = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no refresh task exists.
        if(podcast.refreshTask != null) {
            // Passing true interrupts the background thread if it is already running.
            podcast.refreshTask.cancel(true);
            Podcast6542.saveListPosition(podcast);
            Podcast6542.hideRefreshProgress(podcast);
            podcast.removeDialog(3);
        }
    }
}
