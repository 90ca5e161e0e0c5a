package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeToggleClickListener implements View.OnClickListener {
    final Podcast6526_Episode episode;

    private EpisodeToggleClickListener(Podcast6526_Episode episode) {
        this.episode = episode;
    }

    EpisodeToggleClickListener(Podcast6526_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        // Passes in the episode's current playMode; startPlayback plays the track by it.
        episode.startPlayback(episode.playMode);
    }
}
