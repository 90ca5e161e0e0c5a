/*
 * Flips the current-time view between visible and invisible, with podcast.expandEnabled holding
 * the phase, so successive runs alternate. A missing view returns before the flag is flipped.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class StreamBlinkTask implements Runnable {

    final Podcast6521 podcast;

    StreamBlinkTask(Podcast6521 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.currentTimeView == null) return;

        if (podcast.expandEnabled) {
            podcast.currentTimeView.setVisibility(View.VISIBLE);
        } else {
            podcast.currentTimeView.setVisibility(View.INVISIBLE);
        }

        podcast.expandEnabled = !podcast.expandEnabled;
    }
}
