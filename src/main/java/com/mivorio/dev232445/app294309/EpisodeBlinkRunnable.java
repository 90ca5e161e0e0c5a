/*
 * Toggles an episode's current-time view between visible and invisible on each run, using the
 * loaded flag as the toggle, so repeated runs make the view blink.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeBlinkRunnable implements Runnable {
    final Podcast6521_Episode episode;

    EpisodeBlinkRunnable(final Podcast6521_Episode value) {
        this.episode = value;
    }

    public final void run() {
        if (this.episode.timeCurrent != null) {
            if (this.episode.loaded) {
                this.episode.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.episode.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // The flip happens after the visibility change, so a run that sees true shows the view
            // and leaves the next run to hide it.
            this.episode.loaded = !this.episode.loaded ? true : false;
        }
    }
}
