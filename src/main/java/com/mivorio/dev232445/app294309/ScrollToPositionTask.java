/*
 * Runnable that scrolls the given ScrollView to the podcast's trackInfoScrollY, with x at 0. The
 * offset is read when the task runs, not when it is built.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable{
    final Podcast6523 podcast;
    final ScrollView view;

    ScrollToPositionTask(Podcast6523 podcast, ScrollView view) {
        this.podcast = podcast;
        this.view = view;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, podcast.trackInfoScrollY);
    }
}
