package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {

	final Podcast6536 podcast;

	CancelTaskListener3(Podcast6536 activity) {
		podcast = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling interrupts trackInfoTask and clears the info. With no task, the info and the
		// loading dialog are left as they are.
		if (podcast.trackInfoTask != null) {
			podcast.trackInfoTask.cancel(true);
			podcast.pendingTrackInfoItem = null;
			podcast.trackInfoTask = null;
			podcast.removeDialog(3);
		}
	}
}
