/*
 * Runnable that flips the episode's current-time view between visible and invisible, using
 * reloadPending as the flip state, so repeated runs make the view blink.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeBlinkTask3 implements Runnable {
    final Podcast6528_Episode episode;

    EpisodeBlinkTask3(Podcast6528_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void run() {
        if (episode.currentTimeText != null) {
            // Toggles the view's visibility on each run
            episode.currentTimeText.setVisibility(episode.reloadPending
                    ? android.view.View.VISIBLE
                    : android.view.View.INVISIBLE);
            // The flag is inverted after setVisibility so the next run shows the opposite state; a
            // null view leaves reloadPending unchanged.
            episode.reloadPending = !episode.reloadPending;
        }
    }
}
