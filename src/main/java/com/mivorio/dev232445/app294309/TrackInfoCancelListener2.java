/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class TrackInfoCancelListener2 implements DialogInterface.OnCancelListener {
    final Podcast6542 podcast;

    TrackInfoCancelListener2(Podcast6542 activity) {
        podcast = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
