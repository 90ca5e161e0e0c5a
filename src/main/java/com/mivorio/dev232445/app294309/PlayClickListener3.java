/*
 * Click listener for the Podcast6525_Episode screen that calls pausePlayback on every click. The
 * byte constructor argument is ignored.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PlayClickListener3 implements View.OnClickListener {
    final Podcast6525_Episode episode;

    private PlayClickListener3(Podcast6525_Episode episode) {
        this.episode = episode;
    }

    PlayClickListener3(Podcast6525_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
