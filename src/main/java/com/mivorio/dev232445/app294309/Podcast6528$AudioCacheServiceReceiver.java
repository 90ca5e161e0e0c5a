package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Updates the list on cache events. When a download that was requested with autoplay finishes, it
 * starts playing the matching playlist entry. Urls not in this playlist are ignored.
 */
public class Podcast6528$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6528 activity;
	
	public Podcast6528$AudioCacheServiceReceiver(Podcast6528 act) {
		activity = act;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || 
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String urlStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(urlStr != null && urlStr.length() > 0) {
				int idx = activity.playlist != null ? activity.playlist.indexOfUrl(urlStr) : -1;
				if(idx != -1) {
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if(autoplay) {
						if(activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.prepare();
							activity.audioService.setAutoPlay(true);
						}
						// The play command is sent even without a bound service; bindPlayerService
						// then attaches to it.
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", idx);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);
						activity.bindPlayerService();
					}
				}
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String urlStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(urlStr != null && urlStr.length() > 0) {
				if(activity.playlist != null) {
					int idx = activity.playlist.indexOfUrl(urlStr);
					if(idx != -1) {
						Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only this screen's cache file triggers a reload of the cache data.
			if(filename != null && filename.equals("Podcast6528_cache.dat")) {
				activity.loadCache();
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter!= null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
		}
	}
};
