/*
 * Runnable that scrolls the given view to the podcast's saved trackInfoScrollY offset, with the
 * horizontal offset held at zero.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollRestorer implements Runnable {
    final Podcast6524 podcast;
    final ScrollView scroll;

    ScrollRestorer(Podcast6524 podcast, ScrollView scroll) {
        this.podcast = podcast;
        this.scroll = scroll;
    }

    @Override
    public final void run() {
        scroll.scrollTo(0, podcast.trackInfoScrollY);
    }
}
