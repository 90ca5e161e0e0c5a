package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards player broadcasts to the episode screen so its buttons, seek bar and status follow the
 * service.
 */
public class Podcast6540_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	public Podcast6540_Episode$AudioServiceReceiver(Podcast6540_Episode episode) {
		super();
		this.episode = episode;
	}

	final Podcast6540_Episode episode;

	private static PlaybackState parsePlaybackState(String name) {
		if(name == null) {
			return null;
		}
		try {
			return PlaybackState.valueOf(name);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			final String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			// Another player type, a missing playlist or item, a playing index other than the
			// shown track, or an item that differs from the playlist's last item all reset the
			// screen to a stopped look instead of mirroring the state.
			if(playerType != 2 || episode.playlist == null || currentItem == null || episode.playlist.getPlayingIndex() != episode.trackIndex || !currentItem.isSameItem(episode.playlist.getLastItem())) {
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.stopLoading();
			} else {
				final PlaybackState state = parsePlaybackState(stateName);
				if(state != null) {
					episode.onPlayerStateChanged(state);
					if(state == PlaybackState.Playing) {
						// Playing can change which track the service is on, so the go-to item is
						// rechecked.
						episode.updateGotoItem();
					}
				}
			}
		} else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if(episode.isCurrentFile(file)) {
				// In milliseconds and defaults to 0; it is also stored in the cache so the screen
				// can restore it later.
				int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				if(episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
				}
				if(episode.audioCache != null) {
					episode.audioCache.putInt(file, seekPosition);
				}
			}
		} else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			
		} else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			final int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			// Switches the screen to the new track unless it is already shown.
			if(trackIndex != episode.trackIndex) {
				episode.playTrack(trackIndex);
			}
		} else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			if(episode.audioService != null) {
				episode.setStatus(CacheState.ERROR);
			}
		}
	}
}
