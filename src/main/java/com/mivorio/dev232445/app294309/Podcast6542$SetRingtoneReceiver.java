package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService that setAsRingtone
 * starts. It is registered in onStart and removed in onStop.
 */
public class Podcast6542$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast6542 activity;

	public Podcast6542$SetRingtoneReceiver(Podcast6542 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
