package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	final Podcast6534 activity;
	
	CancelTaskListener2(final Podcast6534 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// With no task, cancelling does nothing.
		if(activity.trackInfoTask != null) {
			// Cancels with true, then clears the pending item and the task and removes dialog 3.
			activity.trackInfoTask.cancel(true);
			activity.pendingTrackItem = null;
			activity.trackInfoTask = null;
			activity.removeDialog(3);
		}		
	}
}
