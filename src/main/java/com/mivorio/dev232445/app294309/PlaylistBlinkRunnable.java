/*
 * Toggles the playlist screen's current-time view between visible and invisible on each run,
 * flipping trackInfoEnabled as the phase flag, so repeated posts make the view blink.
 */
package com.mivorio.dev232445.app294309;

final class PlaylistBlinkRunnable implements Runnable
{
    final Podcast6535 podcast;
    
    PlaylistBlinkRunnable(final Podcast6535 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        if (this.podcast.currentTimeView != null) {
            if (this.podcast.trackInfoEnabled) {
                this.podcast.currentTimeView.setVisibility(0);
            }
            else {
                this.podcast.currentTimeView.setVisibility(4);
            }
            this.podcast.trackInfoEnabled = !this.podcast.trackInfoEnabled;
        }
    }
}
