/*
 * When run, scrolls the given ScrollView vertically to the playlist screen's saved
 * trackInfoScrollY, with the horizontal offset held at 0.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable
{
    final Podcast6535 podcast;
    final ScrollView scrollView;
    
    ScrollToPositionRunnable3(final Podcast6535 podcast, final ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
