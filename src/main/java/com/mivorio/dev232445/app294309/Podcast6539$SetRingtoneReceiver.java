package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6539$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast6539 podcast;

	public Podcast6539$SetRingtoneReceiver(Podcast6539 activity) {
		super();
		podcast = activity;
	}
	
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        // Both ringtone results are received but trigger no action here.
        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
        }
    }

}
