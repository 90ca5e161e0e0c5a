/*
 * Scrolls the given ScrollView to x 0 and the activity's infoScrollY, read when the runnable runs
 * rather than when it is built.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
    final Podcast6522 podcast;
    final ScrollView view;

    ScrollToRunnable(final Podcast6522 value, final ScrollView value2) {
        this.podcast = value;
        this.view = value2;
    }

    public final void run() {
        this.view.scrollTo(0, this.podcast.infoScrollY);
    }
}
