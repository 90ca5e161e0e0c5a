/*
 * Runnable that scrolls the given ScrollView vertically to trackInfoScrollY. It reads the value
 * when it runs, not when it is created.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollRunnable4 implements Runnable {
    final Podcast6537 podcast;
    final ScrollView scrollView;

    ScrollRunnable4(Podcast6537 podcast6537, ScrollView scrollView) {
        this.podcast = podcast6537;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
