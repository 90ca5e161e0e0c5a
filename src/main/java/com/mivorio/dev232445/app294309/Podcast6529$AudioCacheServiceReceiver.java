package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Registered by Podcast6529.onStart and unregistered in onStop, so it only acts while the activity
 * is started. It reads and writes the activity's fields directly.
 */
public class Podcast6529$AudioCacheServiceReceiver extends BroadcastReceiver {


	public Podcast6529$AudioCacheServiceReceiver(Podcast6529 podcast6529) {
		super();
		this.podcast = podcast6529;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast6529 activity = podcast;
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// notify UI that items may have changed
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// check for autoplay
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			// URIs not in the current playlist are ignored. For a known URI with AUTOPLAY set, the
			// item is played by its index. startAudioService then binds only if not already bound
			// or binding.
			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
				}
				if (index == -1) {
					// if this file is not in the playlist, ignore
				} else {
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoPlay) {
						// item is in the playlist and autoplay is enabled, play it now
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.syncPlaylist();
							activity.audioService.setActive(true);
						}
						Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						activity.startService(serviceIntent);
						activity.startAudioService();
					}
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			// check for delete of current item
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
				}
				if (index != -1) {
					Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only this activity's cache file triggers the refresh task. The task is stored so
			// onStop can cancel it.
			if (filename != null && filename.equals("Podcast6529_cache.dat")) {
				activity.cacheLoadTask = new CacheRefreshTask2(activity);
				if (activity.cacheLoadTask != null) {
					activity.cacheLoadTask.execute();
				}
				// notify UI that items may have changed
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {

		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {

		}
	}


final Podcast6529 podcast;

}
