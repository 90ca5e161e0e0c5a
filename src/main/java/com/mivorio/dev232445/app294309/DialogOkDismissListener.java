/*
 * Clears the podcast's showingTrackInfo flag on a click of any dialog button, since which is
 * ignored, matching what cancelling does.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogOkDismissListener implements DialogInterface.OnClickListener {

    final Podcast6521 podcast;

    DialogOkDismissListener(Podcast6521 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
