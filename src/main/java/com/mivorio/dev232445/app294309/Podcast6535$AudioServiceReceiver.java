package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast6535$AudioServiceReceiver extends BroadcastReceiver
{
  final Podcast6535 activity;

  public Podcast6535$AudioServiceReceiver(Podcast6535 paramPodcast6535)
  {
    this.activity = paramPodcast6535;
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String str = paramIntent.getAction();
    if (this.activity.isPlayingPlaylist())
    {
      if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(str))
      {
        paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
        BaseAdapter localBaseAdapter2 = (BaseAdapter)this.activity.getListAdapter();
        if (localBaseAdapter2 != null)
          localBaseAdapter2.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(str))
      {
        if (this.activity.seekBar != null)
        {
          int i3 = paramIntent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(i3);
          Podcast6535.setCurrentTime(this.activity, Podcast6535.formatPosition(i3));
        }
        else
        {
          Podcast6535.isProgressDisplayEnabled();
        }
      }
      else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        Podcast6535.isNowPlayingTextEnabled();
      }
      else if ((!"com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(str)) && ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(str)))
      {
        String str1 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
        if (str1 != null)
          Podcast6535.showStatusText(this.activity, str1);
      }
    }
  }
}
