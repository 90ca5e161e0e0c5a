package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService results. Both RINGTONE_SET and ERROR are accepted and ignored.
 */
public class Podcast6537$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast6537 activity;

	public Podcast6537$SetRingtoneReceiver(Podcast6537 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do
		} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to do
		}
	}
}
