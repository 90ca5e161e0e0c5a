package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6539$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast6539 podcast;

	public Podcast6539$AudioServiceReceiver(Podcast6539 activity) {
		super();
		podcast = activity;
	}
	
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        // Every player broadcast is ignored unless the service is playing this screen's playlist.
        if (podcast.isPlaylistPlaying()) {
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);

                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar, which onStop clears. The millisecond position
                // is also shown as formatted text.
                if (podcast.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                    podcast.seekBar.setProgress(position);
                    String text = FormatUtils.formatDurationMillis(position);
                    if (podcast.timeText == null) {
                        podcast.timeText = (TextView) podcast.findViewById(R.id.time_current);
                    }
                    if (podcast.timeText != null) {
                        podcast.timeText.setText(text);
                    }
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //do nothing
            } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
                //do nothing
            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                if (error != null) {
                    // The error message replaces the track title and is saved as the status text.
                    podcast.setTrackTitle(error);
                }
	        }
        }
    }
}
