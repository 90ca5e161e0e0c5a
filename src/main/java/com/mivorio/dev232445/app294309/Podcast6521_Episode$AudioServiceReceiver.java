package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver for intents from the audio service.
 */
public class Podcast6521_Episode$AudioServiceReceiver extends BroadcastReceiver {
	/** The activity to update. */
	final Podcast6521_Episode activity;

	/**
	 * Create a new instance of the class using the specified activity.
	 * 
	 * @param activity The activity to update.
	 */
	public Podcast6521_Episode$AudioServiceReceiver(Podcast6521_Episode activity) {
		this.activity = activity;
	}

	/**
	 * STATE_CHANGED is applied only for player type 2, the type this page sends. The item must
	 * also be the playlist's current item, and that index must be the shown track. Any other state
	 * change resets the page to a not-playing display.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			final AudioItem current = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			/* Check if state change is for the playlist, for this player type and the current
			 * item. */
			if (playerType == 2 && activity.playlist != null && current != null &&
					activity.playlist.getCurrentIndex() == activity.trackIndex &&
					current.isSameItem(activity.playlist.getCurrentItem())) {
				// valueOf throws for a null or unknown state name, so STATE must be an exact
				// PlaybackState constant name.
				final PlaybackState playbackState = PlaybackState.valueOf(state);
				/* Update the play / pause button. */
				activity.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
				/* Update the progress timer. */
				if (playbackState == PlaybackState.Playing) {
					activity.updateProgressDisplay();
					activity.showBufferingIndicator();
					final CacheState currentState =
							activity.stateOrDefault(activity.getCurrentUrl(), CacheState.PLAYING);
					activity.showStatus(currentState);
				} else if (playbackState == PlaybackState.Paused) {
					activity.startProgressTimer();
					activity.showStatus(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					activity.resetProgress();
					activity.showBufferingIndicator();
					final CacheState currentState =
							activity.stateOrDefault(activity.getCurrentUrl(), CacheState.STOPPED);
					activity.showStatus(currentState);
				} else if (playbackState == PlaybackState.Preparing) {
					activity.showBufferingIndicator();
					if (activity.playlist != null) {
						final AudioItem currentItem = activity.playlist.getItem(activity.trackIndex);
						if (currentItem != null && currentItem.isRemote() &&
								(activity.cacheService == null ||
								!activity.cacheService.isLoaded(currentItem.getUri()))) {
							activity.setStatusMessage(activity.getString(R.string.buffering));
						}
					}
				}
				/* Update the goto menu action when playback starts. */
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					activity.updateGotoMenu();
				}
			} else {
				activity.resetProgress();
				activity.updatePlayPauseButtons(false);
				activity.showBufferingIndicator();
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			/* Check if the item is a file and the current file. */
			if (activity.isCurrentFile(uri)) {
				/* Get the new position. */
				final int position = intent.getIntExtra(
						"com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				/* Update the UI. */
				if (activity.getSeekBar() != null) {
					// The position is in milliseconds. It is both shown and written to the cache,
					// so it is kept while this page is visible.
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
				/* Save the new position to the cache. */
				if (activity.cacheService != null) {
					activity.cacheService.putInt(uri, position);
				}
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			/* The now playing text is not shown on this page. */
		} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			/* Show the new track if it differs from the one shown. */
			final int index = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			// Only a different index redraws the page; the same index is skipped.
			if (index != activity.trackIndex) {
				activity.showTrack(index);
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			// Reported only while the audio service is bound.
			if (activity.audioService != null) {
				activity.showStatus(CacheState.ERROR);
			}
		}
	}
}
