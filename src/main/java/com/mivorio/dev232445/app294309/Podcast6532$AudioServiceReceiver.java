package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6532$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast6532 activity;

    public Podcast6532$AudioServiceReceiver(Podcast6532 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Podcast6532 act = activity;
        String action = intent.getAction();
        boolean playlistIsCurrent = (activity.isPlaylistCurrent());

        if (playlistIsCurrent){
            if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)){
                String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter)act.getListAdapter();

                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)){
                int seekPosition;

                if (act.progressSeekBar != null){
                    seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                    act.progressSeekBar.setProgress(seekPosition);
                    String timeText = FormatUtils.formatDurationMillis(seekPosition);

                    if (act.timeCurrentView == null){
                        act.timeCurrentView = (TextView)act.findViewById(R.id.time_current);
                    }

                    if (act.timeCurrentView != null){
                        act.timeCurrentView.setText(timeText);
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                // Nothing to do.
            } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)){
                // Nothing to do.
            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)){
                String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");

                if (message != null){
                    act.setTrackTitle(message);
                }
            }
        }
    }
}
