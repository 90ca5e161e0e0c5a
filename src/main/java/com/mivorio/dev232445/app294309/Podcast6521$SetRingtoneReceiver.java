package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6521$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast6521 activity;

	public Podcast6521$SetRingtoneReceiver(final Podcast6521 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
