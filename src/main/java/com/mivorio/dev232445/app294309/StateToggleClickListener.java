/*
 * Click listener that starts playback through the episode class's static startPlayback, passing
 * the episode's current playMode. The byte constructor argument is ignored and only forwards to
 * the private constructor.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class StateToggleClickListener implements View.OnClickListener {
    final Podcast6523_Episode episode;

    private StateToggleClickListener(Podcast6523_Episode episode) {
        this.episode = episode;
    }

    StateToggleClickListener(Podcast6523_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        Podcast6523_Episode.startPlayback(episode, episode.playMode);
    }
}
