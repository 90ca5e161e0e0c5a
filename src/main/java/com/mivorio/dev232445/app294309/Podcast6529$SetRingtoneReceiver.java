package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Podcast6529.onStart for the RINGTONE_SET and ERROR broadcasts of
 * SetRingtoneService, and unregistered in onStop.
 */
public class Podcast6529$SetRingtoneReceiver extends BroadcastReceiver {


	public Podcast6529$SetRingtoneReceiver(Podcast6529 podcast6529) {
		super();
		this.podcast = podcast6529;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {

		}
	}


final Podcast6529 podcast;


}
