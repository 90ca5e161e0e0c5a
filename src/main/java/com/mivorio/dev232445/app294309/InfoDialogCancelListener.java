/*
 * Cancel listener that clears the activity's showingTrackInfo flag, marking the track info dialog
 * as no longer shown.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
		final Podcast6520 activity;
		InfoDialogCancelListener(Podcast6520 activity) {
			this.activity = activity;
		}
		@Override
		public final void onCancel(DialogInterface dialog) {
			this.activity.showingTrackInfo = false;
		}
	}
