/*
 * Scrolls the given view to the top offset trackInfoScrollY on Podcast6532, reading the field when
 * run rather than when built, with no horizontal offset.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class PodcastScrollRunnable2
implements Runnable {
    final Podcast6532 podcast;
    final ScrollView scrollView;

    PodcastScrollRunnable2(Podcast6532 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
