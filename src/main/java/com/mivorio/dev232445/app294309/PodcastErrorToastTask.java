/*
 * Runnable that removes dialog 3 from Podcast6528 and shows a long toast saying that track info
 * could not be fetched.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class PodcastErrorToastTask implements Runnable {
    final Podcast6528 podcast;

    PodcastErrorToastTask(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override public void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
