/*
 * Dialog click listener that clears the podcast's showingTrackInfo flag, whichever button was
 * pressed.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {
    final Podcast6524 podcast;

    ResetFlagOnClick(Podcast6524 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
