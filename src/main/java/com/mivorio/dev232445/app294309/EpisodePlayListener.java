/*
 * Click handler that calls pausePlayback on the episode screen; the byte constructor ignores its
 * argument and only forwards to the private one.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayListener implements View.OnClickListener {

    final Podcast6520_Episode episode;

    private EpisodePlayListener(Podcast6520_Episode episode) {
        this.episode = episode;
    }

    EpisodePlayListener(Podcast6520_Episode episode, byte unused) {
        this(episode);
    }

    public final void onClick(View v) {
        episode.pausePlayback();
    }
}
