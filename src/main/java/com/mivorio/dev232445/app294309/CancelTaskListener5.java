package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * On cancel, interrupts the running track info task and clears the pending track. It does
 * nothing when no task is set.
 */
final class CancelTaskListener5 implements DialogInterface.OnCancelListener {
    final Podcast6539 podcast6539;

    CancelTaskListener5(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.podcast6539.trackInfoTask != null) {
            this.podcast6539.trackInfoTask.cancel(true);
            this.podcast6539.pendingTrack = null;
            this.podcast6539.trackInfoTask = null;
            this.podcast6539.removeDialog(3);
        }
    }
}
