package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Reacts to AudioCacheService broadcasts. Every branch ignores URLs other than the shown track's
 * file.
 */
public class Podcast6534_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast6534_Episode episode;

	public Podcast6534_Episode$AudioCacheServiceReceiver(Podcast6534_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only the cache file that this screen saves in onStop counts.
			if (filename != null && filename.equals("Podcast6534_cache.dat")) {
				episode.updateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				episode.updateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateOptionsMenu();
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				if (autoPlay) {
					Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					episode.setStatus(CacheState.PLAYING);
					if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
						// The service's position is kept as the bookmark. -1 stands for an unbound
						// service, in which case only the state is written.
						int bookmarkPos = episode.audioService != null ? episode.audioService.getPosition() : -1;
						if (bookmarkPos != -1) {
							episode.audioCacheService.setPositionAndState(fromUri, bookmarkPos, CacheState.PLAYING);
						}
						else {
							episode.audioCacheService.setState(fromUri, CacheState.PLAYING);
						}
					}
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					episode.startPlayback(playIntent);
				}
				else {
					episode.setStatus(CacheState.DOWNLOADED);
					if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
						int bookmarkPos = episode.audioService != null ? episode.audioService.getPosition() : -1;
						if (bookmarkPos != -1) {
							episode.audioCacheService.setPositionAndState(fromUri, bookmarkPos, CacheState.DOWNLOADED);
						}
						else {
							episode.audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					// The deleted text stays for 4.5 seconds, then the normal status returns;
					// READY shows as an empty line.
					episode.handler.postDelayed(new Runnable() {
						public void run() {
							if (episode.getCurrentFileUrl() != null) {
								episode.setStatus(episode.resolveStatus(episode.getCurrentFileUrl(), CacheState.READY));
							}
							else {
								episode.setStatus(CacheState.NONE);
							}
						}
					}, 4500L);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				episode.setStatus(CacheState.CANCELLED);
				episode.updateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				}
				else {
					episode.setStatus(CacheState.ERROR);
				}
				episode.updateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This action carries the URL in FILE, not FROM_URI.
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				if (statusString != null) {
					// STATUS must be a CacheState constant name; otherwise valueOf throws
					// IllegalArgumentException.
					CacheState newStatus = CacheState.valueOf(statusString);
					episode.setStatus(newStatus);
					episode.updateOptionsMenu();
				}
			}
		}
	}
}
