/*
 * Clears the activity's showingTrackInfo flag on any button click of its dialog, whatever the
 * which value; cancellation is handled by DismissCancelListener2.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DismissClickListener2 implements DialogInterface.OnClickListener {
	
	final Podcast6536 podcast;

	DismissClickListener2(Podcast6536 activity) {
		podcast = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		podcast.showingTrackInfo = false;
	}
}
