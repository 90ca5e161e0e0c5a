/*
 * Click listener that passes each click to the episode's pausePlayback. The extra byte constructor
 * argument is ignored and only forwards to the private constructor.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PlayClickListener implements View.OnClickListener {
    final Podcast6523_Episode episode;

    private PlayClickListener(Podcast6523_Episode episode) {
        this.episode = episode;
    }

    PlayClickListener(Podcast6523_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
