/*
 * Each run shows currentTimeText (0, visible) when audioBound is true and hides it (4, invisible)
 * otherwise, then inverts the flag. The run does not reschedule itself.
 */
package com.mivorio.dev232445.app294309;

// Toggles the time view's visibility so that it blinks.
final class EpisodeBlinkTask
        implements Runnable {
    final Podcast6522_Episode episode;

    EpisodeBlinkTask(Podcast6522_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run()
    {
        if(EpisodeBlinkTask.this.episode.currentTimeText != null)
        {
            if(EpisodeBlinkTask.this.episode.audioBound)
                EpisodeBlinkTask.this.episode.currentTimeText.setVisibility(0);
            else
                EpisodeBlinkTask.this.episode.currentTimeText.setVisibility(4);
            // The flag is flipped after the view is set, so true shows the view now and hides it
            // on the next run. While the view is null, neither the view nor the flag changes.
            EpisodeBlinkTask.this.episode.audioBound = !EpisodeBlinkTask.this.episode.audioBound;
        }
    }
}
