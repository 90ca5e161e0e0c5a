/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; trackInfoTask
 * and the info fields are left unchanged.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Podcast6521 podcast;

    TrackInfoErrorTask(Podcast6521 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
