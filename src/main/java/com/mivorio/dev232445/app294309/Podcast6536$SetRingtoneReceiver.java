package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6536$SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast6536 activity;

    public Podcast6536$SetRingtoneReceiver(Podcast6536 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ringtone results need no handling in this screen.
    }
}
