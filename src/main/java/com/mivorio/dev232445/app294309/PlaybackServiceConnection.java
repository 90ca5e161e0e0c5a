/*
 * Handles binding to the audio service and reconciles playlists. If the service's playlist is
 * missing or empty, it receives the activity's playlist. If it matches the activity's, it replaces
 * the activity's copy and is pushed to the list adapter. In both cases the service is prepared
 * with caching on. A cleanup task starts whenever the activity has a playlist, and the options
 * menu is rebuilt on every connect.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
		
		final Podcast6520 activity;
		
		PlaybackServiceConnection (Podcast6520 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void onServiceConnected (ComponentName name, IBinder service) {
			activity.audioService = (AudioService) ((ServiceBinder) service).getService();
			activity.serviceBound = true;
			if (activity.playlist != null && activity.audioService != null) {
				Playlist mediaPlaylist = activity.audioService.getPlaylist();
				if (mediaPlaylist == null || mediaPlaylist.size() == 0) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
					activity.audioService.setUseCache(true);
				} else if (activity.playlist.matches(mediaPlaylist)) {
					activity.playlist = mediaPlaylist;
					activity.audioService.prepare();
					activity.audioService.setUseCache(true);
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(mediaPlaylist);
					}
				}
				activity.cacheLoadTask = new CacheCleanupTask(activity);
				activity.cacheLoadTask.execute();
			}
			activity.invalidateOptionsMenu();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			activity.serviceBound = false;
		}
	}
