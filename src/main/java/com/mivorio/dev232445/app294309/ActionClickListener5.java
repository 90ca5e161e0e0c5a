/*
 * Click handler tied to one Podcast6536_Episode. Each tap starts that episode's playback in its
 * current playMode.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class ActionClickListener5 implements View.OnClickListener {
    final Podcast6536_Episode episode;

    private ActionClickListener5(Podcast6536_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored. It only gives this package-visible constructor a signature
     * distinct from the private one it delegates to.
     */
    ActionClickListener5(Podcast6536_Episode episode, byte unused) {
        this(episode);
    }

    public final void onClick(View v) {
        Podcast6536_Episode.startPlayback(this.episode, this.episode.playMode);
    }
}
