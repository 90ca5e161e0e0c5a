package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6521$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6521 activity;

	public Podcast6521$AudioServiceReceiver(final Podcast6521 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		final Podcast6521 activity = this.activity;
		boolean forCurrentPlaylist = activity.isPlayingCurrentPlaylist();
		if (forCurrentPlaylist) {
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra ("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					final int seekPosition = intent.getIntExtra ("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					if (activity.currentTimeView == null) {
						activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
					}
					if (activity.currentTimeView != null) {
						activity.currentTimeView.setText(FormatUtils.formatDurationMillis (seekPosition));
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				final String messageText = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (messageText != null) {
					activity.setTrackTitle(messageText);
				}
			}
		}
	}
}
