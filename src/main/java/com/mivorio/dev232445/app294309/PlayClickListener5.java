/*
 * Pauses playback on the episode screen when the view it listens to is clicked, whatever that view
 * is.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PlayClickListener5 implements View.OnClickListener {
    final Podcast6530_Episode episode;

    PlayClickListener5(Podcast6530_Episode podcast6530_Episode) {
        this.episode = podcast6530_Episode;
    }

    public void onClick(View view) {
        this.episode.pausePlayback();
    }
}
