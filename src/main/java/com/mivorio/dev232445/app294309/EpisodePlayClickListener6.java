/*
 * Any click on the attached view calls the episode screen's pausePlayback.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodePlayClickListener6 implements View.OnClickListener
{
    final Podcast6534_Episode episode;

    EpisodePlayClickListener6(final Podcast6534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(final View view) {
        this.episode.pausePlayback();
    }
}
