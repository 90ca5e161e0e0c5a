package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Every action is ignored unless the service is playing this activity's playlist.
 */
public class Podcast6541$AudioServiceReceiver extends BroadcastReceiver {
        final Podcast6541 podcast;

        public Podcast6541$AudioServiceReceiver(Podcast6541 activity) {
            podcast = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (podcast.isPlayingPlaylist()) {
                if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                    int contentType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
                    BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
                    // progressBar is null after onStop, and the update is skipped then. The
                    // position is in milliseconds and drives both the bar and the time text.
                    if (podcast.progressBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                        podcast.progressBar.setProgress(position);
                        podcast.setTimeCurrentText(FormatUtils.formatDurationMillis(position));
                    }
                } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // The error message replaces the track title and is saved as statusText.
                        podcast.setTrackTitle(message);
                    }
                }
            }
        }
    }
