package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives playback broadcasts. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the
 * progress bar, and ERROR shows the message as track title.
 */
public class Podcast6540$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6540 podcast;

	public Podcast6540$AudioServiceReceiver(Podcast6540 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// All broadcasts are ignored unless the service is playing this screen's playlist, so
		// events for another playlist never change this list.
		if (podcast.isPlayingPlaylist()) {
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int type = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				if (podcast.progressBar != null) {
					// The position is in milliseconds and is formatted as a duration for the time
					// label.
					int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					podcast.progressBar.setProgress(position);
					podcast.setCurrentTimeText(FormatUtils.formatDurationMillis(position));
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (message != null) {
					podcast.setTrackTitle(message);
				}
			}
		}
	}
}
