/*
 * Dialog button listener that sets Podcast6528's showingTrackInfo to false on a press, whichever
 * button was clicked.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class PodcastDismissListener implements DialogInterface.OnClickListener {
    final Podcast6528 podcast;

    PodcastDismissListener(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
