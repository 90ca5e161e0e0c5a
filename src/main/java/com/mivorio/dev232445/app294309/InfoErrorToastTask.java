/*
 * Runnable that removes dialog 3 and shows a long toast saying track info for the item could not
 * be obtained.
 */
package com.mivorio.dev232445.app294309;

import android.widget.Toast;

final class InfoErrorToastTask implements Runnable {
		final Podcast6520 activity;
		InfoErrorToastTask(Podcast6520 activity) {
			this.activity = activity;
		}
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, "Unable to get track info for that item.", 1).show();
		}
	}
