package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Player broadcasts. All of them are ignored unless the service is playing this activity's
 * playlist.
 */
public class Podcast6522$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast6522 activity;

    public Podcast6522$AudioServiceReceiver(Podcast6522 activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        if (activity.isPlaylistActive()) {
	        if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	            String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	    		BaseAdapter playlistAdapter = (BaseAdapter) activity.getListAdapter();
	    		if (playlistAdapter != null) {
	    			playlistAdapter.notifyDataSetChanged();
	    		}
            } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
            	if (activity.seekBar != null) {
			        // The position is in milliseconds. The seek bar uses the same value as its
			        // progress, so its max must be in milliseconds too.
			        int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
            		activity.seekBar.setProgress(seekPosition);
                    if (activity.currentTimeView == null) {
                        activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                    }
                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(FormatUtils.formatDurationMillis(seekPosition));
                    }
            	}
            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                // An error message replaces the track title and is saved with it through
                // statusText.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
	        }
        }
    }
}
