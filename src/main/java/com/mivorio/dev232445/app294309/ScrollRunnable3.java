/*
 * Scrolls the info view back to the saved trackInfoScrollY when posted; InfoCallback and
 * ShowInfoRunnable3 reset that value to 0 for new items.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollRunnable3 implements Runnable {
	
	final Podcast6536 podcast;
	final ScrollView view;

	ScrollRunnable3(Podcast6536 activity, ScrollView scrollView) {
		podcast = activity;
		view = scrollView;
	}
	
	@Override
	public final void run() {
		// Return to saved position.
		view.scrollTo(0, podcast.trackInfoScrollY);
	}
}
