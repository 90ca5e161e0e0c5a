/*
 * Forwards a click to the episode screen's pausePlayback, holding a reference to that screen for
 * as long as the listener lives.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Pauses the episode on screen. The clicked view is not used.
 */
final class Episode6524PauseClickListener implements View.OnClickListener {
    final Podcast6524_Episode episode;

    Episode6524PauseClickListener(Podcast6524_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
