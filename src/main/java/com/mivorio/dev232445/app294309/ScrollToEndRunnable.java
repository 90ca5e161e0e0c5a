/*
 * Scrolls to x 0 and to the vertical offset stored on the Podcast6525 screen; trackInfoScrollY is
 * read when the runnable runs, not when it is built.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {

    final Podcast6525 podcast;
    final ScrollView view;

    ScrollToEndRunnable(Podcast6525 podcast, ScrollView view) {
        this.podcast = podcast;
        this.view = view;
    }

    @Override
    public final void run() {
        // Restores the track info dialog's saved vertical offset.
        view.scrollTo(0, podcast.trackInfoScrollY);
    }
}
