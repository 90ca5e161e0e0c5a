package com.mivorio.dev232445.app294309;

/**
 * Each run shows or hides the time text from seekBarTracking, then inverts it, so repeated posts
 * make it blink.
 */
final class EpisodeBlinkRunnable4
implements Runnable {
    final Podcast6531_Episode episode;

    EpisodeBlinkRunnable4(Podcast6531_Episode podcast6531_Episode) {
        this.episode = podcast6531_Episode;
    }

    @Override
    public final void run() {
        if (this.episode.currentTimeText != null) {
            if (this.episode.seekBarTracking) {
                // 0 is View.VISIBLE; 4 is View.INVISIBLE, which keeps the layout space.
                this.episode.currentTimeText.setVisibility(0);
            } else {
                this.episode.currentTimeText.setVisibility(4);
            }
            Podcast6531_Episode podcast6531_Episode = this.episode;
            boolean wasVisible = this.episode.seekBarTracking;
            boolean nextVisible = false;
            if (!wasVisible) {
                nextVisible = true;
            }
            podcast6531_Episode.seekBarTracking = nextVisible;
        }
    }
}
