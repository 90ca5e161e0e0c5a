package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6533$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast6533 podcast;

    public Podcast6533$SetRingtoneReceiver(Podcast6533 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action) && "com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
