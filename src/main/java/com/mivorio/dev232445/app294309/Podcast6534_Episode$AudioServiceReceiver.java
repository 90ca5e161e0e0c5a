package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the episode screen from AudioService broadcasts.
 */
public class Podcast6534_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast6534_Episode episode;

	public Podcast6534_Episode$AudioServiceReceiver(Podcast6534_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			// Handles only player type 2, the type this screen sends, and only when the service's
			// item is the shown track. Anything else resets the controls to idle.
			if (playerType == 2 && episode.playlist != null && item != null && episode.playlist.getCurrentIndex() == episode.currentTrack
					&& item.isSameItem(episode.playlist.getCurrentItem())) {
				// STATE must be a PlaybackState constant name; otherwise valueOf throws.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				episode.setPlayButtonsVisible(playbackState == PlaybackState.Playing);
				if (playbackState == PlaybackState.Playing) {
					episode.refreshSeekBar();
					episode.startLoading();
					episode.setStatus(episode.resolveStatus(episode.getCurrentFileUrl(), CacheState.PLAYING));
				}
				else if (playbackState == PlaybackState.Paused) {
					episode.stopLoading();
					episode.setStatus(CacheState.PAUSED);
				}
				else if (playbackState == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.startLoading();
					episode.setStatus(episode.resolveStatus(episode.getCurrentFileUrl(), CacheState.STOPPED));
				}
				else if (playbackState == PlaybackState.Preparing) {
					episode.startLoading();
					if (episode.playlist != null) {
						AudioItem item2 = episode.playlist.getItem(episode.currentTrack);
						if (item2 != null) {
							if (item2.isRemote() && (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(item2.getUrl()))) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				}
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					episode.updateTrackMenuItems();
				}
			}
			else {
				episode.resetProgress();
				episode.setPlayButtonsVisible(false);
				episode.startLoading();
			}
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			// The position is also written to the cache, so a reopened screen resumes from it.
			if (episode.isCurrentFile(file)) {
				int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
				if (episode.audioCacheService != null) {
					episode.audioCacheService.setPosition(file, position);
				}
			}
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Ignored on this screen
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			// Reloads only when the service moved to a different track than the one shown.
			if (trackIndex != episode.currentTrack) {
				episode.loadTrack(trackIndex);
			}
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			// Errors are shown only while the service is bound.
			if (episode.audioService != null) {
				episode.setStatus(CacheState.ERROR);
			}
		}
	}
}
