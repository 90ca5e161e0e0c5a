package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Acts only while the service plays this activity's playlist; broadcasts about any other playlist
 * are dropped.
 */
public class Podcast6528$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6528 activity;
	
	public Podcast6528$AudioServiceReceiver(Podcast6528 act) {
		activity = act;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(activity.isPlayingPlaylist()) {
			if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				if(activity.seekBar != null) {
					// The position is in milliseconds, used both for the seek bar and the time
					// text.
					int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.formatDurationMillis(position));
				}
			} else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line.
				String text = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if(text != null) {
					activity.setTrackTitle(text);
				}
			}
		}
	}
};
