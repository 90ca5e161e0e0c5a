/*
 * Dialog cancel listener that sets Podcast6528's showingTrackInfo to false whenever the dialog is
 * cancelled.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastCancelResetListener implements DialogInterface.OnCancelListener {
    final Podcast6528 podcast;

    PodcastCancelResetListener(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override public void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
