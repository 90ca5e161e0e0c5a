/*
 * Each run sets timeCurrentView visible when listLoaded is true and invisible otherwise, then
 * inverts listLoaded, so repeated posts make the view blink. Nothing happens while the view is
 * null.
 */
package com.mivorio.dev232445.app294309;

final class PodcastBlinkRunnable2
implements Runnable {
    final Podcast6532 podcast;

    PodcastBlinkRunnable2(Podcast6532 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (this.podcast.timeCurrentView != null) {
            if (this.podcast.listLoaded) {
                this.podcast.timeCurrentView.setVisibility(0);
            } else {
                this.podcast.timeCurrentView.setVisibility(4);
            }
            Podcast6532 podcast = this.podcast;
            boolean wasVisible = this.podcast.listLoaded;
            boolean nextVisible = false;
            if (!wasVisible) {
                nextVisible = true;
            }
            podcast.listLoaded = nextVisible;
        }
    }
}
