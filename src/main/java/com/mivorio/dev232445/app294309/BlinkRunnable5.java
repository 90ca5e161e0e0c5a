package com.mivorio.dev232445.app294309;

/**
 * Each run flips timeText between VISIBLE (0) and INVISIBLE (4); serviceStarted holds the state
 * to apply next.
 */
final class BlinkRunnable5 implements Runnable {
    final Podcast6539 podcast6539;

    BlinkRunnable5(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }

    @Override
    public final void run() {
        if (this.podcast6539.timeText != null) {
            if (this.podcast6539.serviceStarted) {
                this.podcast6539.timeText.setVisibility(0);
            } else {
                this.podcast6539.timeText.setVisibility(4);
            }
            this.podcast6539.serviceStarted = !this.podcast6539.serviceStarted;
        }
    }
}
