/*
 * Click handler tied to one Podcast6536_Episode that calls its pausePlayback on each tap.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PlayClickListener8 implements View.OnClickListener {
    final Podcast6536_Episode episode;

    private PlayClickListener8(Podcast6536_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored and only separates this constructor's signature from the
     * private one.
     */
    PlayClickListener8(Podcast6536_Episode episode, byte unused) {
        this(episode);
    }

    public final void onClick(View v) {
        this.episode.pausePlayback();
    }
}
