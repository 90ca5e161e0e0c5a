package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows audio-service broadcasts for this screen.
 */
public class Podcast6538_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6538_Episode episode;

	public Podcast6538_Episode$AudioServiceReceiver(Podcast6538_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			final String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			// The state applies only to player type 2, when the playlist's current index is the
			// shown track and the broadcast item matches the playlist's first item. Any other
			// state broadcast puts the screen back to stopped: progress 0, play button, ticker
			// off.
			if (playerType == 2 &&
					episode.playlist != null &&
					currentItem != null &&
					episode.playlist.getCurrentIndex() == episode.trackIndex &&
					currentItem.isSameItem(episode.playlist.getFirstItem())) {
				// A null or unknown state name makes valueOf throw.
				PlaybackState status = PlaybackState.valueOf(stateStr);
				episode.updatePlayButtons(status == PlaybackState.Playing);
				if (status == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.stopTicker();
					episode.updateStatusText(episode.resolveStatus(episode.getCurrentFile(), CacheState.PLAYING));
				} else if (status == PlaybackState.Paused) {
					episode.startTicker();
					episode.updateStatusText(CacheState.PAUSED);
				} else if (status == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.stopTicker();
					episode.updateStatusText(episode.resolveStatus(episode.getCurrentFile(), CacheState.STOPPED));
				} else if (status == PlaybackState.Preparing) {
					episode.stopTicker();
					if (episode.playlist != null) {
						AudioItem itemN = episode.playlist.getItem(episode.trackIndex);
						if (itemN != null) {
							final boolean downloadable = itemN.isDownloadable();
							if (downloadable && (episode.audioCache == null || !episode.audioCache.isLoaded(itemN.getUrl()))) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				}
				// The Goto item is refreshed only on a transition to Playing.
				if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				episode.resetProgress();
				episode.updatePlayButtons(false);
				episode.stopTicker();
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			final boolean isCurrentFile = episode.isCurrentFile(file);
			if (isCurrentFile) {
				// The position is in milliseconds, and it is also stored in the cache as the
				// resume point.
				final int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
				if (episode.audioCache != null) {
					episode.audioCache.putInt(file, position);
				}
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// The now-playing text is not shown on this screen.
		} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			final int newIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			// The screen is redrawn only when the track actually changed.
			if (newIndex != episode.trackIndex) {
				episode.showTrack(newIndex);
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			// Errors are shown only while the service is bound.
			if (episode.audioService != null) {
				episode.updateStatusText(CacheState.ERROR);
			}
		}
	}
}
