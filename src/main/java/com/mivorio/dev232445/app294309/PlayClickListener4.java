/*
 * Holds only the episode screen and reads nothing when built, so each click acts on the screen's
 * state at that moment; the private constructor is reached only through the two-argument one.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Forwards clicks to pausePlayback. The byte argument is ignored.
 */
final class PlayClickListener4
        implements View.OnClickListener {
    final Podcast6527_Episode episode;

    private PlayClickListener4(Podcast6527_Episode episode) {
        this.episode = episode;
    }

    PlayClickListener4(Podcast6527_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        this.episode.pausePlayback();
    }
}
