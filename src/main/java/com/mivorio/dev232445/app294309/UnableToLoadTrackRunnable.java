/*
 * Removes dialog 3 and shows a toast with duration 1, Toast.LENGTH_LONG, saying the track info
 * could not be loaded.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class UnableToLoadTrackRunnable implements Runnable {
    final Podcast6522 podcast;

    UnableToLoadTrackRunnable(final Podcast6522 value) {
        this.podcast = value;
    }

    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, "Unable to get track info for that item.", 1).show();
    }
}
