/*
 * Clears the screen's showingTrackInfo flag when any button of its dialog is clicked; which button
 * is ignored.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final Podcast6530 podcast;

    DismissClickListener(Podcast6530 podcast6530) {
        this.podcast = podcast6530;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.podcast.showingTrackInfo = false;
    }
}
