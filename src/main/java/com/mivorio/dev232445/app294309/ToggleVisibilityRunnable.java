/*
 * Toggles timeCurrentView between visible and invisible, keeping its space, on each run;
 * exportEnabled picks the state to apply and is flipped afterward, so repeated runs make the view
 * blink.
 */
package com.mivorio.dev232445.app294309;

final class ToggleVisibilityRunnable implements Runnable {
    final Podcast6531 podcast;

    ToggleVisibilityRunnable(Podcast6531 podcast6531) {
        this.podcast = podcast6531;
    }

    public void run() {
        if (this.podcast.timeCurrentView != null) {
            if (this.podcast.exportEnabled) {
                this.podcast.timeCurrentView.setVisibility(0);
            } else {
                this.podcast.timeCurrentView.setVisibility(4);
            }
            this.podcast.exportEnabled = !this.podcast.exportEnabled;
        }
    }
}
