package com.mivorio.dev232445.app294309;

final class BlinkRunnable implements Runnable {
    final Podcast6530_Episode episode;

    BlinkRunnable(Podcast6530_Episode podcast6530_Episode) {
        this.episode = podcast6530_Episode;
    }

    /**
     * Each run flips currentTimeText between visible and invisible, keeping its space, so repeated
     * runs make it blink. playStateChanged holds the state the next run applies.
     */
    public void run() {
        if (this.episode.currentTimeText != null) {
            if (this.episode.playStateChanged) {
                this.episode.currentTimeText.setVisibility(0);
            } else {
                this.episode.currentTimeText.setVisibility(4);
            }
            this.episode.playStateChanged = this.episode.playStateChanged ^ true;
        }
    }
}
