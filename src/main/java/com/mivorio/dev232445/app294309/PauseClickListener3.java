package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Pause button. All the logic is in pausePlayback.
 */
final class PauseClickListener3 implements View.OnClickListener {

    final Podcast6532_Episode episode;

    PauseClickListener3(Podcast6532_Episode podcast_episode) {
        episode = podcast_episode;
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }

}
