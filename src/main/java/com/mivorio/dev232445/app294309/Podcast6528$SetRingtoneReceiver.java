package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for the ringtone service's result and error broadcasts. Neither one changes the
 * screen.
 */
public class Podcast6528$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast6528 activity;
	
	public Podcast6528$SetRingtoneReceiver(Podcast6528 act) {
		activity = act;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
