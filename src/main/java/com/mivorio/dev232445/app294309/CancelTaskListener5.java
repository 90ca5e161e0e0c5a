package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

/**
 * On cancel, interrupts the running cache sync task and resets the track-info view. It does
 * nothing when no task is set.
 */
final class CancelTaskListener5 implements DialogInterface.OnCancelListener {
    final Podcast6539 podcast6539;

    CancelTaskListener5(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.podcast6539.cacheSyncTask != null) {
            this.podcast6539.cacheSyncTask.cancel(true);
            Podcast6539.showTrackInfoView(this.podcast6539);
            Podcast6539.clearTrackInfo(this.podcast6539);
            this.podcast6539.removeDialog(3);
        }
    }
}
