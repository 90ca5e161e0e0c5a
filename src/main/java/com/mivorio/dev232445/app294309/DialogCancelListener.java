/*
 * Clears the Podcast6522 showingTrackInfo flag when the dialog this listener is registered on is
 * cancelled, so the info is no longer marked as showing.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Podcast6522 podcast;

    DialogCancelListener(final Podcast6522 value) {
        this.podcast = value;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        this.podcast.showingTrackInfo = false;
    }
}
