package com.mivorio.dev232445.app294309;

/**
 * Each run flips blinkOn once; without an indicator the flag keeps its value.
 */
final class EpisodeBlinkRunnable3
        implements Runnable {
    final Podcast6527_Episode episode;

    EpisodeBlinkRunnable3(Podcast6527_Episode episode) {
        this.episode = episode;
    }

    // Alternates the indicator between visible and invisible
    @Override
    public final void run() {
        if (this.episode.indicator != null) {
            if (this.episode.blinkOn) {
                this.episode.indicator.setVisibility(0);
            } else {
                this.episode.indicator.setVisibility(4);
            }
            this.episode.blinkOn = (!this.episode.blinkOn);
        }
    }
}
