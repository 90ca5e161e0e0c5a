package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6521$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6521 activity;

	public Podcast6521$AudioCacheServiceReceiver(final Podcast6521 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast6521 activity = this.activity;
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (url != null && url.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOf(url);
				}
				if (index != -1) {
					boolean playNow = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (playNow) {
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.prepare();
							activity.audioService.setUserAction(true);
						}
						Intent playIntent = new Intent ("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);
						activity.startAudioService();
					}
				}
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			final String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (url != null && url.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOf(url);
				}
				if (index != -1) {
					Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			final String type = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (type != null && type.equals ("Podcast6521_cache.dat")) {
				activity.cacheTask = new EpisodeCacheSyncTask(activity);
				if (activity.cacheTask != null) {
					activity.cacheTask.execute();
				}

				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Nothing to do.
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			// Nothing to do.
		}
	}
}
