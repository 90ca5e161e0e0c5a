/*
 * Cancel handler that only resets the podcast's showingTrackInfo flag, which the info callbacks
 * set just before showDialog(2).
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogCancelListener4 implements DialogInterface.OnCancelListener {
    final Podcast6537 podcast;

    DialogCancelListener4(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        this.podcast.showingTrackInfo = false;
    }
}
