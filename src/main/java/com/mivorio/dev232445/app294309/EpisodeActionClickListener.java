/*
 * Click handler that starts playback on its Podcast6522_Episode screen, using whatever playMode
 * the screen holds at click time.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeActionClickListener implements android.view.View.OnClickListener {

    final Podcast6522_Episode episode;

    private EpisodeActionClickListener(Podcast6522_Episode episode) {
        this.episode = episode;
    }
    /**
     * The byte argument is unused; it only selects this package-visible constructor.
     */
    EpisodeActionClickListener(Podcast6522_Episode episode, byte ignored) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        Podcast6522_Episode.beginPlayback(episode, episode.playMode);
    }
}
