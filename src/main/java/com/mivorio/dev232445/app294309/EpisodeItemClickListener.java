/*
 * Handles clicks by starting playback on the episode screen in that screen's playbackMode. The
 * mode is read when the click happens, not when the listener is made.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeItemClickListener implements View.OnClickListener {
    final Podcast6539_Episode podcast6539_Episode;

    /**
     * Reached only through the byte overload below.
     */
    private EpisodeItemClickListener(final Podcast6539_Episode podcast6539_Episode) {
        this.podcast6539_Episode = podcast6539_Episode;
    }

    // Constructor used by the owning activity; the byte argument is ignored.
    EpisodeItemClickListener(final Podcast6539_Episode podcast6539_Episode, final byte unused) {
        this(podcast6539_Episode);
    }

    @Override
    public final void onClick(final View view) {
        this.podcast6539_Episode.startPlayback(this.podcast6539_Episode.playbackMode);
    }
}
