/*
 * Starts playback on the held Podcast6524_Episode with the screen's playMode, read at click time.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Plays the episode on screen in the play mode read in onStart. The clicked view is not used.
 */
final class PlayClickListener2 implements View.OnClickListener {
    final Podcast6524_Episode episode;

    PlayClickListener2(Podcast6524_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        episode.startPlayback(episode.playMode);
    }
}
