/*
 * Click handler that calls playWithMode with the episode's current playMode; the byte constructor
 * ignores its argument and only forwards to the private one.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeActionListener implements View.OnClickListener {

    final Podcast6520_Episode episode;

    private EpisodeActionListener(Podcast6520_Episode episode) {
        this.episode = episode;
    }

    EpisodeActionListener(Podcast6520_Episode episode, byte unused) {
        this(episode);
    }

    public final void onClick(View v) {
        episode.playWithMode(episode.playMode);
    }
}
