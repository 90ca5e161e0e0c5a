package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6530$AudioCacheServiceReceiver extends BroadcastReceiver {

  final Podcast6530 activity;

  public Podcast6530$AudioCacheServiceReceiver(Podcast6530 an_activity) {
    super();
    activity = an_activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Podcast6530$AudioCacheServiceReceiver self = this;
    Podcast6530 activity = self.activity;
    String action = intent.getAction();
    if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED"
        .equals(action) ||
        "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      // autoplay the downloaded item if that was requested
      String address = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if (address != null && address.length() > 0) {
        int index = -1;
        if (activity.playlist != null) {
          index = activity.playlist.indexOfUri(address);
        }
        if (index != -1) {
          boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY",
              false);
          if (autoPlay) {
            if (activity.audioService != null) {
              activity.audioService.setPlaylist(activity.playlist);
              activity.audioService.syncState();
              activity.audioService.setUserInitiated(true);
            }
            Intent svcIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null,
                activity, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
            svcIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            activity.startService(svcIntent);
            activity.startAudioService();
          }
        }
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
      String address = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if (address != null && address.length() > 0) {
        if (activity.playlist != null) {
          int index = activity.playlist.indexOfUri(address);
          if (index != -1) {
            String msg = context.getString(R.string.downloaded_file_deleted);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG)
                .show();
          }
        }
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
      String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
      if (filename != null && filename.equals("Podcast6530_cache.dat")) {
        // we finished loading the cache, so update status
        activity.cacheLoadTask = new CacheStatusTask(activity);
        if (activity.cacheLoadTask != null) {
          activity.cacheLoadTask.execute();
        }
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
      // no action taken
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
      // no action taken
    }
  }
}
