/*
 * Runnable that scrolls the held ScrollView to x 0 and to the vertical offset stored in
 * Podcast6528's trackInfoScrollY.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class PodcastScrollTask implements Runnable {
    final Podcast6528 podcast;
    final ScrollView view;

    PodcastScrollTask(Podcast6528 podcast, ScrollView view) {
        this.podcast = podcast;
        this.view = view;
    }

    @Override public void run() {
        view.scrollTo(0, podcast.trackInfoScrollY);
    }
}
