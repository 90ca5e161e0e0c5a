/*
 * Cancelling the dialog clears showingTrackInfo on Podcast6532, the same flag PodcastOkListener2
 * clears when a button is clicked.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastCancelListener2
implements DialogInterface.OnCancelListener {
    final Podcast6532 podcast;

    PodcastCancelListener2(Podcast6532 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.podcast.showingTrackInfo = false;
    }
}
