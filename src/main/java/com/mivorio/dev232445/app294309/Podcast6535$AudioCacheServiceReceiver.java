package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6535$AudioCacheServiceReceiver extends BroadcastReceiver
{
  final Podcast6535 activity;

  public Podcast6535$AudioCacheServiceReceiver(Podcast6535 paramPodcast6535)
  {
    this.activity = paramPodcast6535;
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    Podcast6535.isAutoStartEnabled();
    String str = paramIntent.getAction();
    if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(str))
    {
      BaseAdapter localBaseAdapter3 = (BaseAdapter)this.activity.getListAdapter();
      if (localBaseAdapter3 != null)
        localBaseAdapter3.notifyDataSetChanged();
    }
    else if ((!"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(str)) && (!"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str)))
    {
      if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(str))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
        if ((str2 != null) && (str2.length() > 0) && (this.activity.playlist != null) && (this.activity.playlist.indexOf(str2) != -1))
          Toast.makeText(this.activity, paramContext.getString(R.string.downloaded_file_deleted), 1).show();
      }
      else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(str))
      {
        String str1 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
        if ((str1 != null) && (str1.equals("Podcast6535_cache.dat")))
        {
          Podcast6535.startCacheLoader(this.activity);
          BaseAdapter localBaseAdapter2 = (BaseAdapter)this.activity.getListAdapter();
          if (localBaseAdapter2 != null)
            localBaseAdapter2.notifyDataSetChanged();
        }
      }
      else if (!"com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(str))
      {
        "com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(str);
      }
    }
    else
    {
      String str3 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((str3 != null) && (str3.length() > 0))
      {
        int i;
        if (this.activity.playlist != null)
          i = this.activity.playlist.indexOf(str3);
        else
          i = -1;
        if ((i != -1) && (paramIntent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)))
        {
          if (this.activity.audioService != null)
          {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.prepare();
            AudioService localAudioService = this.activity.audioService;
            localAudioService.setAutoStart(Podcast6535.isAutoStartEnabled());
          }
          Intent localIntent2 = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.activity, AudioService.class);
          localIntent2.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", i);
          localIntent2.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
          this.activity.startService(localIntent2);
          this.activity.bindAudioService();
        }
      }
    }
  }
}
