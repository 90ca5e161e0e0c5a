/*
 * Clears the activity's showingTrackInfo flag on any button click of its dialog, whatever button
 * `which` names.
 */
package com.mivorio.dev232445.app294309;

import android.content.DialogInterface;

final class ClickDismissListener2 implements DialogInterface.OnClickListener {
	final Podcast6534 activity;
	
	ClickDismissListener2(final Podcast6534 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.showingTrackInfo = false;
	}
}
