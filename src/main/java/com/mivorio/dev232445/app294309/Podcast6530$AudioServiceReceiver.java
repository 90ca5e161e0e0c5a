package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

public class Podcast6530$AudioServiceReceiver extends BroadcastReceiver {

  final Podcast6530 activity;

  public Podcast6530$AudioServiceReceiver(Podcast6530 an_activity) {
    super();
    activity = an_activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Podcast6530$AudioServiceReceiver self = this;
    Podcast6530 activity = self.activity;
    String action = intent.getAction();
    if (activity.isPlayingPlaylist()) {
      if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
        SeekBar progressBar = activity.progressBar;
        if (progressBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
          progressBar.setProgress(pos);
          if (activity.timeCurrentView == null) {
            activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
          }
          if (activity.timeCurrentView != null) {
            String posText = FormatUtils.formatDurationMillis(pos);
            activity.timeCurrentView.setText(posText);
          }
        }
      } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
        // some sort of playback error occurred
        String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
        if (msg != null) {
          activity.setTrackTitle(msg);
        }
      }
    }
  }
}
