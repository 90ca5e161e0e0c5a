/*
 * Handles clicks by starting playback on the Podcast6538 episode screen in its playMode, read at
 * click time.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    final Podcast6538_Episode podcast6538_Episode;

    /**
     * Reached only through the byte overload below.
     */
    private ItemClickListener(final Podcast6538_Episode podcast6538_Episode) {
        this.podcast6538_Episode = podcast6538_Episode;
    }

    // Constructor used by the owning activity; the byte argument is ignored.
    ItemClickListener(final Podcast6538_Episode podcast6538_Episode, final byte unused) {
        this(podcast6538_Episode);
    }

    @Override
    public final void onClick(final View view) {
        this.podcast6538_Episode.startPlayback(this.podcast6538_Episode.playMode);
    }
}
