/*
 * When the dialog is cancelled while an info task exists, it interrupts that task, forgets it and
 * the pending item, and removes dialog 3. With no task it does nothing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener {
    final Podcast6526 activity;

    DownloadCancelListener(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.pendingItem = null;
            activity.infoTask = null;
            activity.removeDialog(3);
        }
    }
}
