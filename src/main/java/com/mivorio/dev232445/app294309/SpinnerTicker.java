/*
 * Each run shows the time text if the flag is set and hides it otherwise, then flips the flag, so
 * successive runs alternate; while the view is null, the flag stays as it is.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

// Toggles the episode's time label on each run, so that it blinks while paused.
final class SpinnerTicker implements Runnable {

    final Podcast6525_Episode episode;

    SpinnerTicker(Podcast6525_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (episode.currentTimeText != null) {
            episode.currentTimeText.setVisibility(episode.hasPendingStart ? View.VISIBLE : View.INVISIBLE);
            episode.hasPendingStart = !episode.hasPendingStart;
        }
    }
}
