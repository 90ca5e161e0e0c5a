/*
 * Runnable that removes dialog 3 and then shows a toast saying track info could not be fetched for
 * the item.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Podcast6524 podcast;

    TrackInfoErrorToast(Podcast6524 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, "Unable to get track info for that item.", 1).show();
    }
}
