package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast6533$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast6533 podcast;

    public Podcast6533$AudioServiceReceiver(Podcast6533 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(this.podcast.isPlayingPlaylist()) {
            if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
                if(this.podcast.seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                    this.podcast.seekBar.setProgress(newPosition);
                    this.podcast.setTimeCurrentText(FormatUtils.formatDurationMillis(newPosition));
                }
            } else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if(!"com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    this.podcast.setStatusText(errorMessage);
                }
            }
        }
    }
}
