package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast6531$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6531 activity;

	public Podcast6531$AudioServiceReceiver(final Podcast6531 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final boolean hasPlaylist = this.activity.isPlayingPlaylist();

		if (hasPlaylist) {
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);

				final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);

					this.activity.seekBar.setProgress(position);

					if (this.activity.timeCurrentView == null) {
						this.activity.timeCurrentView = (TextView) this.activity.findViewById(R.id.time_current);
					}

					if (this.activity.timeCurrentView != null) {
						this.activity.timeCurrentView.setText(FormatUtils.formatDurationMillis(position));
					}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (message != null) {
					this.activity.showTrackTitle(message);
				}
			}
		}
	}
}
