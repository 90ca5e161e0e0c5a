package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6536$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast6536 activity;

    public Podcast6536$AudioServiceReceiver(Podcast6536 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (activity.isPlayingPlaylist()) {
            if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra(
                        "com.mivorio.dev232445.app294309.extra.STATE");
                intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
                        0);

                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.progressBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev232445.app294309.extra.SEEK_POSITION",
                            0);
                    activity.progressBar.setProgress(seekPosition);

                    if (activity.currentTimeView == null) {
                        activity.currentTimeView = (TextView)activity.findViewById(
                                R.id.time_current);
                    }
                    
                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(FormatUtils.formatDurationMillis(
                                seekPosition));
                    }
                }
            }
            else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
