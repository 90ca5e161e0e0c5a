package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for updates from the ringtone service.
 */
public class Podcast6523$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast6523 activity; 

		public Podcast6523$SetRingtoneReceiver(Podcast6523 activity) {
			this.activity = activity;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the ringtone is set.
			} else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) 
			{
				// Errors are not shown here.
			}
		}
	}
