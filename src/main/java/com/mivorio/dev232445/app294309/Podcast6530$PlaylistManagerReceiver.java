package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6530$PlaylistManagerReceiver extends BroadcastReceiver {

  final Podcast6530 activity;

  public Podcast6530$PlaylistManagerReceiver(Podcast6530 an_activity) {
    super();
    activity = an_activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Podcast6530$PlaylistManagerReceiver self = this;
    Podcast6530 activity = self.activity;
    String action = intent.getAction();
    if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action)) {
      boolean playingPlaylist = (activity.audioService != null && (activity.audioService
          .getPlaylist() == null || activity.audioService
          .getPlaylist().hasSameId(activity.playlist)));
      RepeatMode mode;
      PlayOrder order;
      mode = RepeatMode.OFF;
      order = activity.getPlayOrder();
      Playlist p = (Playlist) intent
          .getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
      if (p != null) {
        activity.playlist = p;
        activity.playlist.setRepeatMode(mode);
        activity.playlist.setPlayOrder(order);
        activity.mergeServicePlaylist(activity.playlist);
        activity.bindListAdapter(activity.getListView());
        // save the loaded playlist right away
        activity.savePlaylist();
        if (playingPlaylist) {
          // the service was playing, so we need to start it up
          // with the new playlist
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.syncState();
        }
        activity.invalidateOptionsMenu();
      }
    } else if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
      activity.expandPlaylist();
    } else if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
      boolean playingPlaylist = (activity.audioService != null && (activity.audioService
          .getPlaylist() == null || activity.audioService
          .getPlaylist().hasSameId(activity.playlist)));
      RepeatMode mode;
      PlayOrder order;
      mode = RepeatMode.OFF;
      order = activity.getPlayOrder();

      Playlist p = (Playlist) intent
          .getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
      if (p != null) {
        activity.playlist = p;
        activity.playlist.setRepeatMode(mode);
        activity.playlist.setPlayOrder(order);
        activity.mergeServicePlaylist(activity.playlist);
        activity.bindListAdapter(activity.getListView());
        if (playingPlaylist) {
          // the service was playing, so we need to start it up
          // with the new playlist
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.syncState();
        }
        activity.invalidateOptionsMenu();
      }
      activity.hideRefreshProgress();
    } else if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
    } else if ("com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.ERROR"
        .equals(action)) {
      String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
      if (msg != null) {
        LoadState status = LoadState.valueOf(msg);
        switch (status) {
          case ERROR_EXPANDING:
            activity.hideRefreshProgress();
            break;
          default:
            break;
        }
      }
    }
  }
}
