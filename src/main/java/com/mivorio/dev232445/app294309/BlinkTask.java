/*
 * Runnable that makes the activity's current-time view visible (0) or invisible (4) and then flips
 * trackInfoRequested, so successive runs alternate the view.
 */
package com.mivorio.dev232445.app294309;

final class BlinkTask implements Runnable {
		final Podcast6520 activity;
		BlinkTask(Podcast6520 activity) {
			this.activity = activity;
		}
		@Override
		public final void run() {
			if (activity.currentTimeView != null) {
				if (activity.trackInfoRequested) {
					activity.currentTimeView.setVisibility(0);
				} else {
					activity.currentTimeView.setVisibility(4);
				}
				activity.trackInfoRequested = !activity.trackInfoRequested;
			}
		}
	}
