/*
 * Clears Podcast6522.showingTrackInfo when any button of the dialog it is registered on is
 * clicked; the button index n is ignored.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
    final Podcast6522 podcast;

    DialogOkListener(final Podcast6522 value) {
        this.podcast = value;
    }

    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.podcast.showingTrackInfo = false;
    }
}
