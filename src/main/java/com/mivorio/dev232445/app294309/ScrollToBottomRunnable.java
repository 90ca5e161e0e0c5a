/*
 * Scrolls the view to x 0 and the vertical offset saved in trackInfoScrollY; a saved 0, as
 * LoadErrorRunnable sets, shows the top.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
    final Podcast6542 podcast;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Podcast6542 activity, ScrollView sv) {
        podcast = activity;
        scrollView = sv;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
