/*
 * Clears the activity's showingTrackInfo flag when the dialog it's attached to is cancelled;
 * button clicks are handled by DismissClickListener2.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class DismissCancelListener2 implements DialogInterface.OnCancelListener {

	final Podcast6536 podcast;

	DismissCancelListener2(Podcast6536 activity) {
		podcast = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		podcast.showingTrackInfo = false;
	}
}
