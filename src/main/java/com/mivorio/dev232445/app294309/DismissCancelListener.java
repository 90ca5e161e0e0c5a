/*
 * Clears the screen's showingTrackInfo flag when its dialog is cancelled, such as by the back key.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Podcast6530 podcast;

    DismissCancelListener(Podcast6530 podcast6530) {
        this.podcast = podcast6530;
    }

    public void onCancel(DialogInterface dialogInterface) {
        this.podcast.showingTrackInfo = false;
    }
}
