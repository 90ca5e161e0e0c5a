/*
 * When its dialog is cancelled, this clears the podcast screen's showingTrackInfo flag and changes
 * nothing else.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelDismissListener
        implements DialogInterface.OnCancelListener {
    final Podcast6527 podcast;

    CancelDismissListener(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.podcast.showingTrackInfo = false;
    }
}
