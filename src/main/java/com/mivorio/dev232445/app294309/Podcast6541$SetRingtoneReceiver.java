package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the two SetRingtoneService results. Both actions are matched, and
 * neither has any effect.
 */
public class Podcast6541$SetRingtoneReceiver extends BroadcastReceiver {
        final Podcast6541 podcast;

        public Podcast6541$SetRingtoneReceiver(Podcast6541 activity) {
            podcast = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
