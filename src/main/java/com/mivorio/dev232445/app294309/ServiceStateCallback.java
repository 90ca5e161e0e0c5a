/*
 * Each run shows the time view when trackInfoPending is true and hides it otherwise, then flips
 * the flag, so runs alternate; a null view leaves the flag unchanged.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

// Toggles the list screen's time view on each run, so that it blinks.
final class ServiceStateCallback implements Runnable {

    final Podcast6525 podcast;

    ServiceStateCallback(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (podcast.timeView != null) {
            podcast.timeView.setVisibility(podcast.trackInfoPending ? View.VISIBLE : View.INVISIBLE);
            podcast.trackInfoPending = !podcast.trackInfoPending;
        }
    }
}
