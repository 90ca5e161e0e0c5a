/*
 * Pauses the episode's playback on each click; the package constructor ignores its byte argument
 * and only delegates to the private one.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PauseClickListener5 implements View.OnClickListener {
    final Podcast6542_Episode episode;

    private PauseClickListener5(Podcast6542_Episode activity) {
        episode = activity;
    }

    PauseClickListener5(Podcast6542_Episode activity, byte b) {
        this(activity);
    }

    @Override
    public final void onClick(View v) {
        episode.pausePlayback();
    }
}
