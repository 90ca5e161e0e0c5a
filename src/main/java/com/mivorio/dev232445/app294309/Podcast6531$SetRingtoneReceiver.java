package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6531$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast6531 activity;

	public Podcast6531$SetRingtoneReceiver(final Podcast6531 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
