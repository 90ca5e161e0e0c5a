/*
 * Click handler that starts playback on the held episode and passes the episode's own playbackMode
 * back into startPlayback.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeActionClickListener2 implements android.view.View.OnClickListener {
    final Podcast6528_Episode episode;

    private EpisodeActionClickListener2(Podcast6528_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored; it only gives this package-visible constructor a signature
     * distinct from the private one.
     */
    EpisodeActionClickListener2(Podcast6528_Episode episode, byte marker) {
        this(episode);
    }

    @Override
    public void onClick(android.view.View v) {
        episode.startPlayback(episode.playbackMode);
    }
}
