package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Forwards cache service broadcasts to the episode screen. Every file-specific action is ignored
 * unless its non-empty url equals the shown track's url.
 */
public class Podcast6540_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	public Podcast6540_Episode$AudioCacheServiceReceiver(Podcast6540_Episode episode) {
		super();
		this.episode = episode;
	}

	final Podcast6540_Episode episode;

	/**
	 * Returns null for a missing or unknown name instead of throwing; valueOf is case-sensitive.
	 */
	private static CacheState parseCacheState(String name) {
		if(name == null) {
			return null;
		}
		try {
			return CacheState.valueOf(name);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			final String loadedCacheFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only the cache file this screen saves triggers a menu refresh.
			if(loadedCacheFile != null && loadedCacheFile.equals("Podcast6540_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();

				// With autoplay, PLAYING is shown and saved before the PLAY intent is sent;
				// otherwise the file is marked DOWNLOADED.
				if(intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
					final Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					episode.setStatus(CacheState.PLAYING);
					episode.saveCacheState(fromUri, CacheState.PLAYING);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					episode.sendToService(playIntent);
				} else {
					episode.setStatus(CacheState.DOWNLOADED);
					episode.saveCacheState(fromUri, CacheState.DOWNLOADED);
				}
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				if(episode.handler != null) {
					// The deleted text stays for 4.5 seconds before EpisodeStateRunnable runs.
					episode.handler.postDelayed(new EpisodeStateRunnable(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				episode.setStatus(CacheState.CANCELLED);
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				// A supplied message is preferred over the generic ERROR text.
				if(errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				} else {
					episode.setStatus(CacheState.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if(file != null && file.length() > 0 && file.equals(episode.getCurrentFileUrl())) {
				final String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				final CacheState state = parseCacheState(stateString);
				// Unknown state names are ignored, so the status is not blanked.
				if(state != null) {
					episode.setStatus(state);
					episode.updateMenuItems();
				}
			}
		}
	}
}
