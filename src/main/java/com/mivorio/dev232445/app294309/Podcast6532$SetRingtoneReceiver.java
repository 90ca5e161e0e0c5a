package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6532$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast6532 activity;

    public Podcast6532$SetRingtoneReceiver(Podcast6532 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)){
            // Nothing to do.
        } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)){
            // Nothing to do.
        }
    }
}
