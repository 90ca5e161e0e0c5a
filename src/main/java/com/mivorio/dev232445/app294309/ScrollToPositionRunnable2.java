/*
 * Scrolls the given ScrollView to trackInfoScrollY with x at zero, reading the value when it runs,
 * so a value stored after posting is still used.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final ScrollView scrollView;
    final Podcast6530 podcast;

    ScrollToPositionRunnable2(Podcast6530 podcast6530, ScrollView scrollView) {
        this.podcast = podcast6530;
        this.scrollView = scrollView;
    }

    public void run() {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
