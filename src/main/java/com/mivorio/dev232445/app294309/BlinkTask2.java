/*
 * Runnable that blinks the episode's current-time text. Each run shows the text if resumePending
 * is set and hides it otherwise (invisible, keeping its layout space), then flips the flag.
 */
package com.mivorio.dev232445.app294309;

final class BlinkTask2 implements Runnable {
    final Podcast6536_Episode episode;

    BlinkTask2(Podcast6536_Episode episode) {
        this.episode = episode;
    }

    public final void run() {
        // While the view is absent, nothing happens, and the flag is not flipped either.
        if (this.episode.currentTimeText != null) {
            if (this.episode.resumePending) {
                this.episode.currentTimeText.setVisibility(0);
            } else {
                this.episode.currentTimeText.setVisibility(4);
            }
            this.episode.resumePending = !this.episode.resumePending;
        }
    }
}
