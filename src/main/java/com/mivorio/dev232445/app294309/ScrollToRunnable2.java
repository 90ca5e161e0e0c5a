/*
 * Scrolls the given view to the podcast screen's trackInfoScrollY, which is read when the runnable
 * runs rather than when it is built.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToRunnable2 implements Runnable {
    final Podcast6527 podcast;
    final ScrollView view;

    ScrollToRunnable2(Podcast6527 podcast, ScrollView view) {
        this.podcast = podcast;
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
