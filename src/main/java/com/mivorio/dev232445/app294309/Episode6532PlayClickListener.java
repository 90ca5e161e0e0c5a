/*
 * Starts playback on a Podcast6532_Episode screen by calling its startPlayback with the screen's
 * playerType field; the clicked view is ignored.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Play button. The play mode is read at click time, not when the listener is created.
 */
final class Episode6532PlayClickListener implements View.OnClickListener {

    final Podcast6532_Episode episode;

    Episode6532PlayClickListener(Podcast6532_Episode podcast_episode) {
        episode = podcast_episode;
    }

    @Override
    public final void onClick(View view) {
        episode.startPlayback(episode.playerType);
    }

}
