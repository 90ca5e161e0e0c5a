/*
 * Clears the podcast screen's showingTrackInfo flag when its dialog is cancelled. This undoes the
 * flag the track-info callbacks set before they show dialog 2.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener{

    final Podcast6523 podcast;

    DialogCancelListener2(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        podcast.showingTrackInfo = false;
    }
}
