/*
 * Handles clicks by calling pausePlayback on the episode screen; the clicked view is not read, so
 * one instance can serve several views.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayClickListener8 implements View.OnClickListener {
    final Podcast6539_Episode podcast6539_Episode;

    /**
     * Reached only through the byte overload below.
     */
    private EpisodePlayClickListener8(final Podcast6539_Episode podcast6539_Episode) {
        this.podcast6539_Episode = podcast6539_Episode;
    }

    // Constructor used by the owning activity; the byte argument is ignored.
    EpisodePlayClickListener8(final Podcast6539_Episode podcast6539_Episode, final byte unused) {
        this(podcast6539_Episode);
    }

    @Override
    public final void onClick(final View view) {
        this.podcast6539_Episode.pausePlayback();
    }
}
