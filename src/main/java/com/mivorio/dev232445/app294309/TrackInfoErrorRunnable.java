/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded. Unlike the success
 * paths, it leaves trackTask and the pending item as they are.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {
    final Podcast6527 podcast;

    TrackInfoErrorRunnable(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
