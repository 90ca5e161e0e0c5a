/*
 * Handles clicks by calling pausePlayback on the Podcast6538 episode screen, whichever view was
 * clicked.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class PlayClickListener9 implements View.OnClickListener {
    final Podcast6538_Episode podcast6538_Episode;

    /**
     * Reached only through the byte overload below.
     */
    private PlayClickListener9(final Podcast6538_Episode podcast6538_Episode) {
        this.podcast6538_Episode = podcast6538_Episode;
    }

    // Constructor used by the owning activity; the byte argument is ignored.
    PlayClickListener9(final Podcast6538_Episode podcast6538_Episode, final byte unused) {
        this(podcast6538_Episode);
    }

    @Override
    public final void onClick(final View view) {
        this.podcast6538_Episode.pausePlayback();
    }
}
