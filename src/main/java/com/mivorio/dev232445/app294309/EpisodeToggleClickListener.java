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
        // Passes in the episode's current playMode; togglePlayMode picks the next mode from it.
        Podcast6526_Episode.togglePlayMode(episode, episode.playMode);
    }
}
