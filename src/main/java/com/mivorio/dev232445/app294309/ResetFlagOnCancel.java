/*
 * Dialog cancel listener that clears the podcast's showingTrackInfo flag, which the track-info
 * callbacks set before they show dialog 2.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {
    final Podcast6524 podcast;

    ResetFlagOnCancel(Podcast6524 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
