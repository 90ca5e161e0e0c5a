package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Updates the owning activity from AudioService broadcasts while it is started.
 */
public class Podcast6537$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast6537 activity;
	public Podcast6537$AudioServiceReceiver(Podcast6537 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every broadcast is dropped unless the service holds this activity's playlist.
		boolean playlistPlaying = activity.isPlaylistPlaying();
		if (!playlistPlaying) {
			return;
		}
		if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			// Skipped while seekBar is null; onStop clears it.
			if (activity.seekBar != null) {
				// The position goes to the seek bar unchanged and is also shown as a formatted
				// duration.
				int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(position);
				if (activity.timeCurrentView == null) {
					activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
				}
				if (activity.timeCurrentView != null) {
					activity.timeCurrentView.setText(FormatUtils.formatDurationMillis(position));
				}
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Nothing to do
		} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to do
		} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			String extra = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
			if (extra != null) {
				// The error text replaces the track title and is saved with the instance state.
				activity.setTrackTitle(extra);
			}
		}
	}
}
