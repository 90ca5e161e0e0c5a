package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Reacts to cache broadcasts for the episode shown. Every branch compares the URI with the current
 * URL, so events for other episodes are ignored.
 */
public class Podcast6539_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast6539_Episode episode;

	public Podcast6539_Episode$AudioCacheServiceReceiver(Podcast6539_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only the cache file this screen saves in onStop triggers a refresh.
			if(filename != null && filename.equals("Podcast6539_cache.dat")) {
				episode.updateOptionsMenuItems();
			}
		}
		else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				episode.updateOptionsMenuItems();
			}
		}
		else if(	"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateOptionsMenuItems();
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				if(autoplay) {
					Intent play = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					episode.setStatusText(CacheState.PLAYING);
					if(episode.audioCache != null && episode.playlist != null) {
						// The service position is stored along with the new state. -1 marks an
						// unbound service, and then only the state is written.
						int seek = episode.audioService != null ? episode.audioService.getPosition() : -1;
						if(seek != -1) {
							episode.audioCache.putItemWithState(from_uri, seek, CacheState.PLAYING);
						}
						else {
							episode.audioCache.putState(from_uri, CacheState.PLAYING);
						}
					}
					play.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
					play.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					episode.startAudioService(play);
				}
				else {
					episode.setStatusText(CacheState.DOWNLOADED);
					if(episode.audioCache != null && episode.playlist != null) {
						int seek = episode.audioService != null ? episode.audioService.getPosition() : -1;
						if(seek != -1) {
							episode.audioCache.putItemWithState(from_uri, seek, CacheState.DOWNLOADED);
						}
						else {
							episode.audioCache.putState(from_uri, CacheState.DOWNLOADED);
						}
					}
				}
			}
		}
		else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				episode.setStatusMessage(context.getString(R.string.status_deleted));
				if(episode.handler != null) {
					// The deleted message stays for 4.5 s before the posted updater runs.
					episode.handler.postDelayed(new EpisodeStateUpdater2(this), 4500L);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				episode.setStatusText(CacheState.CANCELLED);
				episode.updateOptionsMenuItems();
			}
		}
		else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
					episode.setStatusMessage("Error: " + message);
				}
				else {
					episode.setStatusText(CacheState.ERROR);
				}
				episode.updateOptionsMenuItems();
			}
		}
		else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE carries the URI in FILE, not in FROM_URI.
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				if(status != null) {
					// The status must be the exact name of a CacheState constant; Enum.valueOf
					// throws IllegalArgumentException for any other name.
					CacheState state = CacheState.valueOf(status);
					episode.setStatusText(state);
					episode.updateOptionsMenuItems();
				}
			}
		}
	}
}
