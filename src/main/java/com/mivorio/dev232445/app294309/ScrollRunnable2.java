/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, reading the value when it runs
 * rather than when it is created.
 */
package com.mivorio.dev232445.app294309;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
	final Podcast6534 activity;
	final ScrollView scrollView;
	
	ScrollRunnable2(final Podcast6534 activity, final ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
