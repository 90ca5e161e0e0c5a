package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Reacts to AudioCacheService broadcasts for the owning activity, mostly by redrawing the list. It
 * is registered in onStart and unregistered in onStop.
 */
public class Podcast6537$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast6537 activity;
	public Podcast6537$AudioCacheServiceReceiver(Podcast6537 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// The URL must be in the current playlist; otherwise the broadcast is ignored.
			// Playback starts only if the download was requested with AUTOPLAY.
			String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if ((url != null) && (url.length() > 0)) {
				int trackIndex = (activity.playlist != null) ? activity.playlist.indexOf(url) : -1;
				if (trackIndex != -1) {
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoplay) {
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.prepare();
							activity.audioService.setAutoPlay(true);
						}
						// The play intent is sent even when the audio service is unbound;
						// bindAudioService then binds it, unless a bind is already pending.
						Intent playIntent = new Intent(
								"com.mivorio.dev232445.app294309.audio.action.PLAY",
								null, 
								activity,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);
						activity.bindAudioService();
					}
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if ((url != null) && (url.length() > 0)) {
				// The toast only appears for URLs in this activity's playlist.
				int trackIndex = ((activity.playlist != null) && (url != null)) ? activity.playlist.indexOf(url) : -1;
				if (trackIndex != -1) {
					Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only a load of this podcast's cache file starts CacheRefreshTask4. The task is kept
			// on the activity so onStop can cancel it.
			if ((filename != null) && filename.equals("Podcast6537_cache.dat")) {
				activity.loadCacheTask = new CacheRefreshTask4(activity);
				if (activity.loadCacheTask != null) {
					activity.loadCacheTask.execute();
				}
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Nothing to do
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			// Nothing to do
		}
	}
}
