package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the ringtone service started by setAsRingtone; the activity registers it
 * in onStart and unregisters it in onStop.
 */
public class Podcast6522$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast6522 activity;
    public Podcast6522$SetRingtoneReceiver(Podcast6522 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do when the ringtone has been set.
        } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported.
        }
    }
}
