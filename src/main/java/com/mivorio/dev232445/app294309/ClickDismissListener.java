/*
 * Clears the podcast screen's showingTrackInfo flag when any dialog button is clicked, whichever
 * button it is.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class ClickDismissListener
        implements DialogInterface.OnClickListener {
    final Podcast6527 podcast;

    ClickDismissListener(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.podcast.showingTrackInfo = false;
    }
}
