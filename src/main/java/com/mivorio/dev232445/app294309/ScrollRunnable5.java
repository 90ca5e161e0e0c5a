/*
 * Scrolls the given ScrollView to x 0 and the screen's trackInfoScrollY, which is read when the
 * runnable runs, not when it is made.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollRunnable5 implements Runnable {
    final ScrollView scrollView;
    final Podcast6539 podcast6539;

    ScrollRunnable5(final Podcast6539 podcast6539, final ScrollView scrollView) {
        this.podcast6539 = podcast6539;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.podcast6539.trackInfoScrollY);
    }
}
