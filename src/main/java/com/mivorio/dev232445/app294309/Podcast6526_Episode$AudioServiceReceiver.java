package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 
 * Handles AudioService's broadcast messages.
 */
public class Podcast6526_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6526_Episode episode;
	public Podcast6526_Episode$AudioServiceReceiver(Podcast6526_Episode ui) {
		this.episode = ui;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			// A state change is applied only when the player type equals the value this screen
			// sends, the playlist's playing index is the shown track, and the broadcast item
			// matches it. Any other state change resets the bar and shows play.
			if (playerType == 2 && 
				episode.playlist != null &&
				currentItem != null &&
				episode.playlist.getPlayingIndex() == episode.currentTrack &&
				currentItem.isSameAs(episode.playlist.getCurrentItem())) {
				// STATE must name a PlaybackState constant, or valueOf throws
				// IllegalArgumentException.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				episode.updateButtons(state == PlaybackState.Playing);
				
				if (state == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.stopLoading();
					episode.showStatus(episode.statusOr(episode.getCurrentFile(), CacheState.PLAYING));
				} else if (state == PlaybackState.Paused) {
					episode.startLoading();
					episode.showStatus(CacheState.PAUSED);
				} else if (state == PlaybackState.Stopped) {
					episode.resetSeekBar();
					episode.stopLoading();
					episode.showStatus(episode.statusOr(episode.getCurrentFile(), CacheState.STOPPED));
				} else if (state == PlaybackState.Preparing) {
					episode.stopLoading();
					if (episode.playlist != null) {
						AudioItem item = episode.playlist.getItem(episode.currentTrack);
						if (item != null && item.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isLoaded(item.getUri()))) {
							episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}
				
				if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				episode.resetSeekBar();
				episode.updateButtons(false);
				episode.stopLoading();
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			String currentItem = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			// Positions for other files are dropped. Matching ones move the bar and are stored in
			// the cache, so reopening the track starts from there.
			if (episode.isCurrentFile(currentItem)) {
				int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
				if (episode.cacheService != null) {
					episode.cacheService.putInt(currentItem, position);
				}
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			int index = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			// Reloads only when the service reports an index different from the one shown.
			if (index != episode.currentTrack) {
				episode.loadTrack(index);
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				episode.showStatus(CacheState.ERROR);
			}
		}
	}
}
