package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6527$AudioServiceReceiver extends BroadcastReceiver
{
    public Podcast6527$AudioServiceReceiver(Podcast6527 activity)
    {
        super();
        this.activity = activity;
    }
    final Podcast6527 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Only handle messages while the service plays this activity's playlist.
        if (activity.isCurrentPlaylistPlaying())
        {
            if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName;
                int playerType;

                stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);

                // Redraw the list.
                {
                    BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
                    if (baseAdapter != null)
                        baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String timeString = FormatUtils
                            .formatDurationMillis(position);
                    if (activity.timeCurrentView == null)
                    {
                        activity.timeCurrentView = (TextView) activity
                                        .findViewById(R.id.time_current);
                    }
                    if (activity.timeCurrentView != null)
                        activity.timeCurrentView.setText(timeString);
                }
            }
            else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                // Don't do anything at this time.
            }
            else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action))
            {
                // Don't do anything at this time.
            }
            else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}
