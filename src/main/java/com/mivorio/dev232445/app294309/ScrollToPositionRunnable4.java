/*
 * Scrolls a view vertically to the screen's saved trackInfoScrollY, with x fixed at 0. The track
 * info callbacks reset that value to 0 before showing dialog 2.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4 implements Runnable {
    private final Podcast6540 podcast;
    private final ScrollView scrollView;
    
    ScrollToPositionRunnable4(Podcast6540 _podcast, ScrollView _scrollView)
    {
        podcast = _podcast;
        scrollView = _scrollView;
    }
    
    @Override
    public final void run()
    {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
