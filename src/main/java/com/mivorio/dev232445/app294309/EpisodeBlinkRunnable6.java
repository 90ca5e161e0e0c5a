/*
 * Toggles the episode screen's current-time view between visible and invisible on each run, using
 * startPending as the phase flag, so repeated runs make the view blink.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeBlinkRunnable6 implements Runnable
{
    final Podcast6534_Episode episode;

    EpisodeBlinkRunnable6(final Podcast6534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (this.episode.timeCurrent != null) {
            if (this.episode.startPending) {
                this.episode.timeCurrent.setVisibility(0);
            }
            else {
                this.episode.timeCurrent.setVisibility(4);
            }
            this.episode.startPending = !this.episode.startPending;
        }
    }
}
