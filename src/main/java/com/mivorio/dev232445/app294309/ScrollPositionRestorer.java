/*
 * Scrolls the given ScrollView to the podcast's saved trackInfoScrollY with x fixed at 0; as a
 * Runnable, it can be posted to run later.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollPositionRestorer implements Runnable {

    final Podcast6520 podcast;
    final ScrollView scrollView;

    ScrollPositionRestorer(Podcast6520 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
