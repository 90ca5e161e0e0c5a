package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Reads the episode's play mode at click time, so later changes to it take effect.
 */
final class ActionClickListener implements View.OnClickListener {
    final Podcast6527_Episode episode;

    private ActionClickListener(Podcast6527_Episode episode) {
        this.episode = episode;
    }

    ActionClickListener(Podcast6527_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        this.episode.startPlayback(this.episode.playMode);
    }
}
