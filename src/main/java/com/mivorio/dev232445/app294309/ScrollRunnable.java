/*
 * Scrolls the given view to trackInfoScrollY at horizontal position 0, reading the offset when it
 * runs rather than when it was built.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {

    final Podcast6533 podcast;
    final ScrollView scrollView;

    ScrollRunnable(Podcast6533 component, ScrollView view) {
        podcast = component;
        scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }

}
