package com.mivorio.dev232445.app294309;

/**
 * Each run flips stateFlag once; without the time view the flag keeps its value.
 */
final class EpisodeBlinkRunnable3
        implements Runnable {
    final Podcast6527_Episode episode;

    EpisodeBlinkRunnable3(Podcast6527_Episode episode) {
        this.episode = episode;
    }

    // Alternates the current-time view between visible and invisible
    @Override
    public final void run() {
        if (this.episode.timeCurrentView != null) {
            if (this.episode.stateFlag) {
                this.episode.timeCurrentView.setVisibility(0);
            } else {
                this.episode.timeCurrentView.setVisibility(4);
            }
            this.episode.stateFlag = (!this.episode.stateFlag);
        }
    }
}
