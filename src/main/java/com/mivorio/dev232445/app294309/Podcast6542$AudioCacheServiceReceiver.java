package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Tracks cache events for this screen. A status change redraws the rows. A finished or already
 * cached download starts playback only when autoplay was requested. A deletion toasts only for
 * this list's tracks. Loading this list's cache file starts the cleanup task, which onStop
 * cancels.
 */
public class Podcast6542$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6542 activity;
	
	public Podcast6542$AudioCacheServiceReceiver(Podcast6542 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast6542 activity = this.activity;
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				int trackIndex = this.activity.playlist != null ? this.activity.playlist.indexOf(fromUri) : -1;
				// AUTOPLAY defaults to false, so plain downloads never start playback.
				if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
					if (this.activity.audioService != null) {
						this.activity.audioService.setPlaylist(this.activity.playlist);
						this.activity.audioService.reset();
						this.activity.audioService.setAutoStart(true);
					}
					Intent startServiceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.activity, AudioService.class);
					startServiceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					startServiceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					this.activity.startService(startServiceIntent);
					// Called after starting the service so the activity gets a handle; it does
					// nothing when already bound or binding.
					this.activity.bindAudioService();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (this.activity.playlist != null && this.activity.playlist.indexOf(fromUri) != -1) {
					Toast.makeText(this.activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String cacheFileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only this screen's cache file triggers cleanup; loads of other cache files are
			// ignored here.
			if (cacheFileName != null && cacheFileName.equals("Podcast6542_cache.dat")) {
				activity.expandTask = new CacheCleanupTask3(activity);
				if (activity.expandTask != null) {
					activity.expandTask.execute(new Void[0]);
				}
				final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			// ignore
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			// ignore
		}
	}
}
