/*
 * Blinks the episode's current-time label by switching its visibility on each run, using the
 * episode's pendingRestore flag as the phase.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeBlinkTask2 implements Runnable {
    final Podcast6523_Episode episode;

    EpisodeBlinkTask2(Podcast6523_Episode episode) {
        this.episode = episode;
    }

    // Toggles the time label's visibility on each run.
    @Override
    public final void run() {
        if(episode.currentTimeText != null) {
            if(episode.pendingRestore) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            }
            else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }

            // Flipping the flag after setting visibility makes the next run show the opposite
            // state. With no label, the flag is not touched.
            episode.pendingRestore = !episode.pendingRestore;
        }
    }
}
