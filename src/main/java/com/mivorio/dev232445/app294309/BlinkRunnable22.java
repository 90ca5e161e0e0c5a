/*
 * Toggles the current-time label between visible and invisible on each run and flips
 * activity.loading afterwards, so repeated posts make the label blink; nothing happens while the
 * label is null.
 */
package com.mivorio.dev232445.app294309;

import android.view.View;

final class BlinkRunnable22 implements Runnable {
	final Podcast6534 activity;
	
	BlinkRunnable22(final Podcast6534 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if(activity.timeCurrentView != null) {
			if(activity.loading) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			activity.loading = !activity.loading;
		}
	}
}
