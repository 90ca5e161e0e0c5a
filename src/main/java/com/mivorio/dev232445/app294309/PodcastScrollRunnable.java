/*
 * Scrolls the given view to the top offset trackInfoScrollY on Podcast6531, reading the field when
 * run rather than when built, with no horizontal offset.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class PodcastScrollRunnable
implements Runnable {
    final Podcast6531 podcast;
    final ScrollView scrollView;

    PodcastScrollRunnable(Podcast6531 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
