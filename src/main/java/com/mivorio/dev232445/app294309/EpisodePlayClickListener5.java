/*
 * A click pauses through the episode screen's pausePlayback; the public constructor ignores its
 * byte argument and delegates to the private one.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayClickListener5
implements View.OnClickListener {
    final Podcast6531_Episode episode;

    private EpisodePlayClickListener5(Podcast6531_Episode podcast6531_Episode) {
        this.episode = podcast6531_Episode;
    }

    EpisodePlayClickListener5(Podcast6531_Episode podcast6531_Episode, byte unused) {
        this(podcast6531_Episode);
    }

    @Override
    public final void onClick(View view) {
        this.episode.pausePlayback();
    }
}
