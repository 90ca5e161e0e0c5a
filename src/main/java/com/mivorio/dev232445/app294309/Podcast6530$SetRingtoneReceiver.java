package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6530$SetRingtoneReceiver extends BroadcastReceiver {

  final Podcast6530 activity;

  public Podcast6530$SetRingtoneReceiver(Podcast6530 an_activity) {
    super();
    activity = an_activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
    } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
    }
  }
}
