package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Play button handler; plays the track using the screen's play mode.
 */
final class PlayClickListener5 implements View.OnClickListener {
    final Podcast6542_Episode episode;

    private PlayClickListener5(Podcast6542_Episode activity) {
        episode = activity;
    }

    /**
     * The byte argument is ignored; it only tells this constructor apart from the private one.
     */
    PlayClickListener5(Podcast6542_Episode activity, byte b) {
        this(activity);
    }

    @Override
    public final void onClick(View v) {
        Podcast6542_Episode.playTrack(episode, episode.playMode);
    }
}
