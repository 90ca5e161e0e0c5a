package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6525$SetRingtoneReceiver extends BroadcastReceiver {
        final Podcast6525 activity;

        public Podcast6525$SetRingtoneReceiver(Podcast6525 activity) {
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
