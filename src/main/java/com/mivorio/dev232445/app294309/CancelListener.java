/*
 * Cancels the pending track-info task when its progress dialog is cancelled, passing true so a
 * running task may be interrupted, then clears pendingItem and currentTask and removes dialog 3.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

    final Podcast6533 podcast;

    CancelListener(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task in flight nothing happens, not even the dialog removal.
        if (podcast.currentTask != null) {
            podcast.currentTask.cancel(true);
            podcast.pendingItem = null;
            podcast.currentTask = null;
            podcast.removeDialog(3);
        }
    }

}
