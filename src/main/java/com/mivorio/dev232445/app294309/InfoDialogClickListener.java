/*
 * Dialog click listener that clears the activity's showingTrackInfo flag, whichever button was
 * pressed.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class InfoDialogClickListener implements DialogInterface.OnClickListener {
		final Podcast6520 activity;
		InfoDialogClickListener(Podcast6520 activity) {
			this.activity = activity;
		}
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			this.activity.showingTrackInfo = false;
		}
	}
