package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6535$SetRingtoneReceiver extends BroadcastReceiver
{
  final Podcast6535 activity;

  public Podcast6535$SetRingtoneReceiver(Podcast6535 paramPodcast6535)
  {
    this.activity = paramPodcast6535;
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String str = paramIntent.getAction();
    if (!"com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(str))
      "com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(str);
  }
}
