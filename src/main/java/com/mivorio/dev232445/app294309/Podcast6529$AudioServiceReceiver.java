package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6529$AudioServiceReceiver extends BroadcastReceiver {

	public Podcast6529$AudioServiceReceiver(Podcast6529 podcast6529) {
		super();
		this.podcast = podcast6529;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts are ignored unless the service is playing this activity's playlist, so
		// another list's state never changes these rows.
		if (podcast.isCurrentPlaylistActive()) {
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				if (podcast.seekBar != null) {
					// The position is in milliseconds and is shown as both seek bar progress and
					// formatted text. Nothing changes while seekBar is null.
					int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					podcast.seekBar.setProgress(position);
					String text = FormatUtils.formatDurationMillis(position);
					if (podcast.currentTimeView == null) {
						podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
					}
					if (podcast.currentTimeView != null) {
						podcast.currentTimeView.setText(text);
					}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (error != null) {
					// The error text replaces the track title and is kept as statusText.
					podcast.setTrackTitle(error);
				}
			}
		}
	}


final Podcast6529 podcast;

}
