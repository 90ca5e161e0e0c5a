/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded for the item.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class ToastRunnable2 implements Runnable {
	final Podcast6534 activity;
	
	ToastRunnable2(final Podcast6534 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				"Unable to get track info for that item.",
				Toast.LENGTH_LONG).show();
	}
}
