/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelDismissListener2 implements DialogInterface.OnCancelListener {
	final Podcast6534 activity;
	
	CancelDismissListener2(final Podcast6534 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		activity.showingTrackInfo = false;		
	}
}
