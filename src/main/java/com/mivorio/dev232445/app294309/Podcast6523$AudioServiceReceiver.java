package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver for updates from the audio service.
 */
public class Podcast6523$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6523 activity; 

	public Podcast6523$AudioServiceReceiver(Podcast6523 activity) {
		this.activity = activity;			}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (activity.isPlayingThisPlaylist()) {
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if (activity.progressSeekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					activity.progressSeekBar.setProgress(seekPosition);
					activity.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				// Nothing to update for a new now-playing text.
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) 
			{
				// Nothing to update for a track change.
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) 
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
