/*
 * Clears the activity's showingTrackInfo flag when a button of its dialog is clicked, whichever
 * button it is.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class TrackInfoOkListener2 implements DialogInterface.OnClickListener {
    final Podcast6542 podcast;

    TrackInfoOkListener2(Podcast6542 activity) {
        podcast = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
