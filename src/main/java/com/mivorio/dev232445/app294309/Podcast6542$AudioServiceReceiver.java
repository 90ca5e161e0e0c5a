package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Every broadcast is ignored unless the service is playing this screen's list. Position updates
 * apply only while a seek bar is set, and onStop clears it.
 */
public class Podcast6542$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6542 activity;
	
	public Podcast6542$AudioServiceReceiver(Podcast6542 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (this.activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int mediaPlayerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				
				final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(seekPosition);
					final String durationText = FormatUtils.formatDurationMillis(seekPosition);
					if (this.activity.timeCurrentView == null) {
						this.activity.timeCurrentView = (TextView)this.activity.findViewById(R.id.time_current);
					}
					if (this.activity.timeCurrentView != null) {
						this.activity.timeCurrentView.setText(durationText);
					}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// An error message replaces the track title and is saved with it as
					// statusText.
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
