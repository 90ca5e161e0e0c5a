package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService results. Both actions are accepted, but nothing is done with them.
 */
public class Podcast6540$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast6540 podcast;

	public Podcast6540$SetRingtoneReceiver(Podcast6540 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
