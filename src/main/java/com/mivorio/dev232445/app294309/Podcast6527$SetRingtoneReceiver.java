package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6527$SetRingtoneReceiver extends BroadcastReceiver
{
    public Podcast6527$SetRingtoneReceiver(Podcast6527 activity)
    {
        super();
        this.activity = activity;
    }
    final Podcast6527 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            // Don't do anything at this time.
        }
        else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action))
        {
            // Don't do anything at this time.
        }
    }
}
