/*
 * On a click, asks the episode screen to play using its own current playMode, whichever view was
 * clicked.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class EpisodeActionClickListener3 implements View.OnClickListener
{
    final Podcast6534_Episode episode;

    EpisodeActionClickListener3(final Podcast6534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(final View view) {
        this.episode.playWithMode(this.episode.playMode);
    }
}
