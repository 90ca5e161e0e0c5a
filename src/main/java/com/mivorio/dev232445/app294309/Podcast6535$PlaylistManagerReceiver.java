package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6535$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Podcast6535 activity;

  public Podcast6535$PlaylistManagerReceiver(Podcast6535 paramPodcast6535)
  {
    this.activity = paramPodcast6535;
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    int i = 0;
    String str = paramIntent.getAction();
    if ("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
    {
      if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().matches(this.activity.playlist))))
        i = 1;
      RepeatMode localRepeatMode1 = Podcast6535.defaultRepeatMode();
      PlayOrder localPlayOrder1 = this.activity.currentShuffleMode();
      Playlist localPlaylist1 = (Playlist)paramIntent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
      if (localPlaylist1 != null)
      {
        this.activity.playlist = localPlaylist1;
        this.activity.playlist.setRepeatMode(localRepeatMode1);
        this.activity.playlist.setPlayOrder(localPlayOrder1);
        Podcast6535.syncServicePlaylist(this.activity, this.activity.playlist);
        Podcast6535.updateListAdapter(this.activity, this.activity.getListView());
        this.activity.savePlaylist();
        if (i != 0)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.prepare();
        }
        Podcast6535.isListHeaderEnabled();
        Podcast6535.isProgressDisplayEnabled();
        Podcast6535.isAutoStartEnabled();
        this.activity.invalidateOptionsMenu();
      }
    }
    else if ("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
    {
      this.activity.expandPlaylist();
    }
    else if ("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
    {
      if ((this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || (this.activity.audioService.getPlaylist().matches(this.activity.playlist))))
        i = 1;
      RepeatMode localRepeatMode2 = Podcast6535.defaultRepeatMode();
      PlayOrder localPlayOrder2 = this.activity.currentShuffleMode();
      Playlist localPlaylist4 = (Playlist)paramIntent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
      if (localPlaylist4 != null)
      {
        this.activity.playlist = localPlaylist4;
        this.activity.playlist.setRepeatMode(localRepeatMode2);
        this.activity.playlist.setPlayOrder(localPlayOrder2);
        Podcast6535.syncServicePlaylist(this.activity, this.activity.playlist);
        Podcast6535.updateListAdapter(this.activity, this.activity.getListView());
        if (i != 0)
        {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.prepare();
        }
        Podcast6535.isAutoStartEnabled();
        this.activity.invalidateOptionsMenu();
      }
      this.activity.hideRefreshProgress();
    }
    else if ((!"com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast.ERROR".equals(str)))
    {
      String str1 = paramIntent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
      if (str1 != null)
      {
        LoadState localLoadState = LoadState.valueOf(str1);
        switch (localLoadState)
        {
        case ERROR_EXPANDING:
          this.activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
