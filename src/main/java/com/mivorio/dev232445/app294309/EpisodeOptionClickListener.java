package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Click handler passing the episode's playMode, read at click time, to startPlayback.
 */
final class EpisodeOptionClickListener implements View.OnClickListener {
    final Podcast6521_Episode episode;

    private EpisodeOptionClickListener(final Podcast6521_Episode value) {
        this.episode = value;
    }

    /**
     * The byte argument is unused.
     */
    EpisodeOptionClickListener(final Podcast6521_Episode episode, final byte b) {
        this(episode);
    }

    public final void onClick(final View view) {
        this.episode.startPlayback(this.episode.playMode);
    }
}
