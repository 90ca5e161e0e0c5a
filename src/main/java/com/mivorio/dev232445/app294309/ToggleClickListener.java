/*
 * Click listener for the Podcast6525_Episode screen. The byte constructor argument is ignored.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    final Podcast6525_Episode episode;

    private ToggleClickListener(Podcast6525_Episode episode) {
        this.episode = episode;
    }

    ToggleClickListener(Podcast6525_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        // Plays the shown track in the episode's current playMode.
        episode.startPlayback(episode.playMode);
    }
}
