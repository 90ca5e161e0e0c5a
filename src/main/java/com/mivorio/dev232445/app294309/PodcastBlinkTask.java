/*
 * Blinks the podcast screen's current-time label by switching its visibility on each run, using
 * the trackInfoLoading flag as the phase.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PodcastBlinkTask implements Runnable {
    final Podcast6524 podcast;

    PodcastBlinkTask(Podcast6524 podcast) {
        this.podcast = podcast;
    }

    // Toggles the time label's visibility on each run.
    @Override
    public final void run() {
        if(podcast.currentTimeView != null) {
            if(podcast.trackInfoLoading) {
                podcast.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                podcast.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Flipping the flag after setting visibility makes the next run show the opposite
            // state. With no label, the flag is not touched.
            podcast.trackInfoLoading = !podcast.trackInfoLoading;
        }
    }
}
