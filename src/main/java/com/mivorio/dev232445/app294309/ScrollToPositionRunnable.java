/*
 * Runnable that scrolls the given view to the activity's trackInfoScrollY, read when it runs
 * rather than when it was created.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Podcast6526 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Podcast6526 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
