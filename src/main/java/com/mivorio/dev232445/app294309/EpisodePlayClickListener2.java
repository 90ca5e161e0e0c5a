/*
 * Click handler that calls pausePlayback on its Podcast6522_Episode screen.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayClickListener2
        implements android.view.View.OnClickListener {

    final Podcast6522_Episode episode;


    private EpisodePlayClickListener2(Podcast6522_Episode episode) {
        this.episode = episode;
    }
    /**
     * The byte argument is ignored; it only picks this package-visible constructor.
     */
    EpisodePlayClickListener2(Podcast6522_Episode episode, byte ignored) {
        this(episode);
    }
    @Override
    public final void onClick(View view)
    {
        episode.pausePlayback();
    }
}
