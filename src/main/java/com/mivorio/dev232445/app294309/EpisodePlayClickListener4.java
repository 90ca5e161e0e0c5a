/*
 * Click handler that pauses playback on the held episode.
 */
package com.mivorio.dev232445.app294309;

final class EpisodePlayClickListener4 implements android.view.View.OnClickListener {
    final Podcast6528_Episode episode;

    private EpisodePlayClickListener4(Podcast6528_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is unused; it only gives this constructor a signature distinct from the
     * private one.
     */
    EpisodePlayClickListener4(Podcast6528_Episode episode, byte marker) {
        this(episode);
    }

    @Override
    public void onClick(android.view.View v) {
        episode.pausePlayback();
    }
}
