/*
 * Runnable that blinks Podcast6528's current-time view by toggling it between visible and
 * invisible on each run, with needsListRefresh as the toggle.
 */
package com.mivorio.dev232445.app294309;

final class PodcastBlinkTask2 implements Runnable {
    final Podcast6528 podcast;

    PodcastBlinkTask2(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        if (podcast.currentTimeView != null) {
            // Toggles the view's visibility on each run
            podcast.currentTimeView.setVisibility(podcast.needsListRefresh
                    ? android.view.View.VISIBLE
                    : android.view.View.INVISIBLE);
            // Flipped after use so the next run shows the opposite state; skipped entirely while
            // the view is null.
            podcast.needsListRefresh = !podcast.needsListRefresh;
        }
    }
}
