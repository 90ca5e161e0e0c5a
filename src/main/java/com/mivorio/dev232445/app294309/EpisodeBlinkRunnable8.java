/*
 * Each run toggles currentTimeText between VISIBLE (0) and INVISIBLE (4). pendingStart is the
 * state to show next and is flipped afterwards. While the view is null, neither the view nor the
 * flag changes.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeBlinkRunnable8 implements Runnable {
    final Podcast6539_Episode podcast6539_Episode;

    EpisodeBlinkRunnable8(final Podcast6539_Episode podcast6539_Episode) {
        this.podcast6539_Episode = podcast6539_Episode;
    }

    @Override
    public final void run() {
        if (this.podcast6539_Episode.currentTimeText != null) {
            if (this.podcast6539_Episode.pendingStart) {
                this.podcast6539_Episode.currentTimeText.setVisibility(0);
            } else {
                this.podcast6539_Episode.currentTimeText.setVisibility(4);
            }
            this.podcast6539_Episode.pendingStart = !this.podcast6539_Episode.pendingStart;
        }
    }
}
