/*
 * Toggles Podcast6522's current-time view between VISIBLE (0) and INVISIBLE (4) on each run,
 * flipping pendingFlag afterwards so repeated runs blink; nothing happens while the view is null.
 */
package com.mivorio.dev232445.app294309;

final class PodcastBlinkRunnable implements Runnable {
    final Podcast6522 podcast;

    PodcastBlinkRunnable(final Podcast6522 value) {
        this.podcast = value;
    }

    public final void run() {
        if (this.podcast.currentTimeView != null) {
            if (this.podcast.pendingFlag) {
                this.podcast.currentTimeView.setVisibility(0);
            } else {
                this.podcast.currentTimeView.setVisibility(4);
            }
            this.podcast.pendingFlag = !this.podcast.pendingFlag ? true : false;
        }
    }
}
