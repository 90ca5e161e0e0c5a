/*
 * Performs the same reset as on cancel, but when a dialog button is pressed; the which argument is
 * not read, so every button has the same effect.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Podcast6525 podcast;

    TrackInfoOkListener(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The track info dialog counts as closed.
        podcast.showingTrackInfo = false;
    }
}
