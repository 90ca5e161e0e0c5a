package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Handles cache service broadcasts for this screen. It redraws the rows on status changes and
 * starts playback of a finished download that was requested with AUTOPLAY. It also reports
 * deletions of items in this playlist and starts the cache sync once this screen's cache file has
 * loaded. CANCELLED and ERROR are accepted but ignored.
 */
public class Podcast6540$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6540 podcast;

	public Podcast6540$AudioCacheServiceReceiver(Podcast6540 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (url != null && url.length() > 0) {
				int index = -1;
				if (podcast.playlist != null) {
					index = podcast.playlist.indexOfUrl(url);
				}
				// URLs not in the current playlist are ignored, so downloads for other screens
				// never start playback here.
				if (index != -1) {
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoPlay) {
						if (podcast.audioService != null) {
							podcast.audioService.setPlaylist(podcast.playlist);
							podcast.audioService.prepareQueue();
							podcast.audioService.setAutoPlay(true);
						}
						// The PLAY intent is sent even while the audio service is unbound.
						// startAudioService then binds it if no bind is pending.
						Intent intent2 = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY",
								null, podcast, AudioService.class);
						intent2.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
						intent2.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						podcast.startService(intent2);

						podcast.startAudioService();
					}
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (url != null && url.length() > 0) {
				if (podcast.playlist != null && podcast.playlist.indexOfUrl(url) != -1) {
					Toast toast = Toast.makeText(podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only the load of this screen's cache file starts the sync.
			if (filename != null && filename.equals("Podcast6540_cache.dat")) {
				podcast.startCacheSync();
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
		}
	}
}
