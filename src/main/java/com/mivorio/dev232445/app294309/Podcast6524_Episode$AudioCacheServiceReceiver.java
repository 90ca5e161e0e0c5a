package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Passes cache broadcasts to the episode screen. Every branch except LOADED acts only when the
 * broadcast URI equals the episode's current URI.
 */
public class Podcast6524_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6524_Episode episode;
	
	public Podcast6524_Episode$AudioCacheServiceReceiver(Podcast6524_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			final String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if(fileName != null && fileName.equals("Podcast6524_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(ProgressBar.GONE);
				}
				episode.updateMenuItems();

				// Set from the autoplay argument of download() or the AUTOPLAY extra. When true,
				// the item is marked PLAYING and a PLAY intent for currentTrack is sent.
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				if(autoplay) {
					Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					episode.showStatus(CacheState.PLAYING);
					if(fromUri != null && episode.cacheService != null && episode.playlist != null) {
						// -1 means no position is available. Then only the state is written and
						// any saved position is kept.
						int playPosition = -1;
						if(episode.audioService != null) {
							playPosition = episode.audioService.getPosition();
						}
						if(playPosition != -1) {
							episode.cacheService.putItemWithState(fromUri, playPosition, CacheState.PLAYING);
						} else {
							episode.cacheService.putState(fromUri, CacheState.PLAYING);
						}
					}
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					episode.startAndBind(playIntent);
				} else {
					episode.showStatus(CacheState.DOWNLOADED);
					if(fromUri != null && episode.cacheService != null && episode.playlist != null) {
						int playPosition = -1;
						if(episode.audioService != null) {
							playPosition = episode.audioService.getPosition();
						}
						if(playPosition != -1) {
							episode.cacheService.putItemWithState(fromUri, playPosition, CacheState.DOWNLOADED);
						} else {
							episode.cacheService.putState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				if(episode.handler != null) {
					// StatusClearer runs after 4.5 seconds to remove the deleted message.
					episode.handler.postDelayed(new StatusClearer(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.showStatus(CacheState.CANCELLED);
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				} else {
					episode.showStatus(CacheState.ERROR);
				}
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if(file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
				final String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				if(statusString != null) {
					// Enum.valueOf throws IllegalArgumentException when STATUS does not name a
					// CacheState constant.
					CacheState status = Enum.valueOf(CacheState.class, statusString);
					episode.showStatus(status);
					episode.updateMenuItems();
				}
			}
		}
	}
}
