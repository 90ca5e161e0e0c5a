/*
 * Each click calls startPlayback on the held Podcast6542_Episode with that screen's playMode, and
 * the clicked view is not used.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Play button handler; plays the track using the screen's play mode.
 */
final class Episode6542PlayClickListener implements View.OnClickListener {
    final Podcast6542_Episode episode;

    private Episode6542PlayClickListener(Podcast6542_Episode activity) {
        episode = activity;
    }

    /**
     * The byte argument is ignored; it only tells this constructor apart from the private one.
     */
    Episode6542PlayClickListener(Podcast6542_Episode activity, byte b) {
        this(activity);
    }

    @Override
    public final void onClick(View v) {
        // playMode is read at click time, so a change to the field applies from the next click.
        episode.startPlayback(episode.playMode);
    }
}
