/*
 * Clears the track info flag when the dialog is cancelled, for example by the back key, so the
 * screen stops treating the dialog as open.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Podcast6525 podcast;

    TrackInfoCancelListener(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The track info dialog counts as closed.
        podcast.showingTrackInfo = false;
    }
}
