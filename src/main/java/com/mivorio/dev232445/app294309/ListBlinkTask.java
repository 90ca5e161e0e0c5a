/*
 * Runnable that blinks timeCurrentView on a Podcast6537 screen. It shows the view when extraFlag
 * is set and hides it otherwise, then flips extraFlag; without the view nothing happens.
 */
package com.mivorio.dev232445.app294309;

final class ListBlinkTask implements Runnable {
    final Podcast6537 podcast;

    ListBlinkTask(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    public final void run() {
        if (this.podcast.timeCurrentView != null) {
            if (this.podcast.extraFlag) {
                this.podcast.timeCurrentView.setVisibility(0);
            } else {
                this.podcast.timeCurrentView.setVisibility(4);
            }
            this.podcast.extraFlag = !this.podcast.extraFlag;
        }
    }
}
