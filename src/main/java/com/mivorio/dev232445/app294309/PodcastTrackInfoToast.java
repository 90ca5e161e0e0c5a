/*
 * Failure path: removes dialog 3 and shows a long toast (duration 1) saying track info is
 * unavailable, leaving the track info fields and task reference unchanged.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class PodcastTrackInfoToast
implements Runnable {
    final Podcast6532 podcast;

    PodcastTrackInfoToast(Podcast6532 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, "Unable to get track info for that item.", 1).show();
    }
}
