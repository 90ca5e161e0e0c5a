package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {

	final Podcast6536 podcast;

	CancelTaskListener3(Podcast6536 activity) {
		podcast = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling interrupts refreshTask and clears the info. With no task, the info and the
		// loading dialog are left as they are.
		if (podcast.refreshTask != null) {
			podcast.refreshTask.cancel(true);
			Podcast6536.updateTrackInfoView(podcast);
			Podcast6536.clearTrackInfo(podcast);
			podcast.removeDialog(3);
		}
	}
}
