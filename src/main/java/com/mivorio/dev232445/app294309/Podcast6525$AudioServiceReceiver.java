package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6525$AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6525 activity;

		public Podcast6525$AudioServiceReceiver(Podcast6525 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingFromPlaylist()) {
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.progressBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
						activity.progressBar.setProgress(position);
						if (activity.timeView == null)
							activity.timeView = (TextView)activity.findViewById(R.id.time_current);
						if (activity.timeView != null)
							activity.timeView.setText(FormatUtils.formatDurationMillis(position));
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
