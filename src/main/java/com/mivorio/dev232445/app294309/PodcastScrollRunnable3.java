/*
 * Scrolls the given scroll view to the podcast's saved track-info vertical offset, with the
 * horizontal position at zero.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class PodcastScrollRunnable3 implements Runnable {
	final Podcast6538 podcast;
	final ScrollView view;

	PodcastScrollRunnable3(Podcast6538 podcast, ScrollView view) {
		this.podcast = podcast;
		this.view = view;
	}

	@Override
	public void run() {
		view.scrollTo(0, podcast.trackInfoScrollY);
	}
}
