/*
 * Click listener that forwards every click to the episode's pausePlayback. The byte-taking
 * constructor only delegates to the private one and ignores its argument.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayClickListener3 implements View.OnClickListener {
    final Podcast6526_Episode episode;

    private EpisodePlayClickListener3(Podcast6526_Episode episode) {
        this.episode = episode;
    }

    EpisodePlayClickListener3(Podcast6526_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
