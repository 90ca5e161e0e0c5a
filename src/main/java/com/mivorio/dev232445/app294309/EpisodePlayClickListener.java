/*
 * Click handler that calls pausePlayback on its episode for any clicked view; the byte argument of
 * the package constructor is ignored and only selects that overload.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayClickListener implements View.OnClickListener {
    final Podcast6521_Episode episode;

    private EpisodePlayClickListener(final Podcast6521_Episode value) {
        this.episode = value;
    }

    EpisodePlayClickListener(final Podcast6521_Episode episode, final byte b) {
        this(episode);
    }

    public final void onClick(final View view) {
        this.episode.pausePlayback();
    }
}
