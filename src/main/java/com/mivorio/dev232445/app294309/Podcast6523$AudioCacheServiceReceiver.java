package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Broadcast receiver for updates from the audio cache service.
 */
public class Podcast6523$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6523 activity; 

	public Podcast6523$AudioCacheServiceReceiver(Podcast6523 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

			if (fileUri != null && fileUri.length() > 0) {
				int trackIndex = -1;
				if (activity.playlist != null) {
					trackIndex = activity.playlist.indexOfUri(fileUri);
				}
				// The downloaded track is in this playlist, so it may need to be played.
				if (trackIndex != -1) {
					// Autoplay it if requested.
					if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false))
					{
						if (activity.audioService != null) {
				            activity.audioService.setPlaylist(activity.playlist);
				            activity.audioService.refreshPlaylist();
			            	activity.audioService.setAutoAdvance(true);
						} 
						
						Intent pintent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
						pintent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
						pintent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						activity.startService(pintent);
						activity.bindPlaybackService();
					}
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileUri != null && fileUri.length() > 0) {
				if (activity.playlist != null) {
					int trackIndex = activity.playlist.indexOfUri(fileUri);
					if (trackIndex != -1) {
						Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if (!"com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action) &&
				!"com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (fileName != null && fileName.equals("Podcast6523_cache.dat")) {
					activity.refreshCache();
					final BaseAdapter adapter = ((BaseAdapter) activity.getListAdapter());
					if (adapter != null) {
						// This triggers a GetView on the visible items of the list.
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
