package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Follows cache-service broadcasts. Each branch acts only when the broadcast's file equals the
 * shown track's URL.
 */
public class Podcast6538_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6538_Episode episode;

	public Podcast6538_Episode$AudioCacheServiceReceiver(Podcast6538_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			final String cacheFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (cacheFile != null && cacheFile.equals("Podcast6538_cache.dat")) {
				episode.updateDownloadItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0) {
				if (downloadUri.equals(episode.getCurrentFile())) {
					episode.updateDownloadItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0) {
				if (downloadUri.equals(episode.getCurrentFile())) {
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadItems();
					// With AUTOPLAY set, playback of the shown track starts as soon as the file is
					// cached. The state is recorded as PLAYING, together with the service position
					// when one is known. -1 means the service is unbound, so only the state is
					// stored.
					if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
						Intent audioIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
						episode.updateStatusText(CacheState.PLAYING);
						if (episode.audioCache != null && episode.playlist != null) {
							int p = -1;
							if (episode.audioService != null) {
								p = episode.audioService.getPosition();
							}
							if (p != -1) {
								episode.audioCache.putItemWithState(downloadUri, p, CacheState.PLAYING);
							} else {
								episode.audioCache.putState(downloadUri, CacheState.PLAYING);
							}
						}
						audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
						audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						episode.startAudioService(audioIntent);
					} else {
						// Without autoplay the same bookkeeping records DOWNLOADED.
						episode.updateStatusText(CacheState.DOWNLOADED);
						if (episode.audioCache != null && episode.playlist != null) {
							int p = -1;
							if (episode.audioService != null) {
								p = episode.audioService.getPosition();
							}
							if (p != -1) {
								episode.audioCache.putItemWithState(downloadUri, p, CacheState.DOWNLOADED);
							} else {
								episode.audioCache.putState(downloadUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			final String deletedFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (deletedFile != null && deletedFile.length() > 0) {
				if (deletedFile.equals(episode.getCurrentFile())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// The "deleted" status stays up until PlaybackStateUpdater runs 4500 ms
						// later.
						episode.handler.postDelayed(new PlaybackStateUpdater(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			final String cancelledDownloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (cancelledDownloadUri != null && cancelledDownloadUri.length() > 0) {
				if (cancelledDownloadUri.equals(episode.getCurrentFile())) {
					episode.updateStatusText(CacheState.CANCELLED);
					episode.updateDownloadItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0) {
				if (downloadUri.equals(episode.getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.updateStatusText(CacheState.ERROR);
					}
					episode.updateDownloadItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This action carries the file under FILE rather than FROM_URI.
			final String statusFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (statusFile != null && statusFile.length() > 0) {
				if (statusFile.equals(episode.getCurrentFile())) {
					final String statusStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (statusStr != null) {
						// STATUS must name a CacheState constant; any other string makes valueOf
						// throw.
						final CacheState status = CacheState.valueOf(statusStr);
						episode.updateStatusText(status);
						episode.updateDownloadItems();
					}
				}
			}
		}
	}
}
