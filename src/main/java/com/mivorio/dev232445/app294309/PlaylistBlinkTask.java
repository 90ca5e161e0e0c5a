/*
 * Each run shows timeCurrentView (0, visible) when trackInfoLoading is true and hides it (4,
 * invisible) otherwise, then inverts that flag. Nothing reposts it here.
 */
package com.mivorio.dev232445.app294309;

// Toggles the time view's visibility so that it blinks.
final class PlaylistBlinkTask implements Runnable {
    final Podcast6523 podcast;

    PlaylistBlinkTask(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (podcast.timeCurrentView != null) {
            if (podcast.trackInfoLoading)
                podcast.timeCurrentView.setVisibility(0);
            else
                podcast.timeCurrentView.setVisibility(4);
            podcast.trackInfoLoading = !podcast.trackInfoLoading;
        }
    }
}
