/*
 * Click handler tied to one Podcast6531_Episode screen; playMode is read when the click happens,
 * so a change made before the click is the one used.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * A click hands the episode's playMode to playTrack.
 */
final class EpisodeDownloadClickListener
implements View.OnClickListener {
    final Podcast6531_Episode episode;

    private EpisodeDownloadClickListener(Podcast6531_Episode podcast6531_Episode) {
        this.episode = podcast6531_Episode;
    }

    /**
     * The byte argument is never read; this constructor only delegates to the private one.
     */
    EpisodeDownloadClickListener(Podcast6531_Episode podcast6531_Episode, byte unused) {
        this(podcast6531_Episode);
    }

    @Override
    public final void onClick(View view) {
        this.episode.playTrack(this.episode.playMode);
    }
}
