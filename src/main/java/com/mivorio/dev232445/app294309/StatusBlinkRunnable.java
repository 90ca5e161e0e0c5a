/*
 * Each run shows or hides the podcast screen's current-time view to match actionPending, then
 * flips the flag; with no view, nothing changes.
 */
package com.mivorio.dev232445.app294309;

final class StatusBlinkRunnable
        implements Runnable {
    final Podcast6527 podcast;

    StatusBlinkRunnable(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    // Alternates the current-time view between visible and invisible
    @Override
    public final void run() {
        if (this.podcast.timeCurrentView != null) {
            // True shows the view (0 is View.VISIBLE); false hides it but keeps its space (4 is
            // View.INVISIBLE).
            if (this.podcast.actionPending) {
                this.podcast.timeCurrentView.setVisibility(0);
            } else {
                this.podcast.timeCurrentView.setVisibility(4);
            }
            this.podcast.actionPending = (!this.podcast.actionPending);
        }
    }
}
