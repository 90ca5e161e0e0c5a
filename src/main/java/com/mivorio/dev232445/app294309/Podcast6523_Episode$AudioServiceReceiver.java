package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reacts to audio service broadcasts. A state change is applied only when it concerns the track
 * shown here. Otherwise the seek bar, buttons and timer are reset.
 */
public class Podcast6523_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast6523_Episode episode;

	public Podcast6523_Episode$AudioServiceReceiver(Podcast6523_Episode podcast6523Episode) {
		super();
		episode = podcast6523Episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			//If the current track is in focus...
			String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			boolean stateChanged = false;
			// The change must come from player type 2, and the playlist's current index must be
			// the shown track. The reported item must also match the playlist's current item.
			if (playerType == 2) {
				if (episode.playlist != null && currentItem != null) {
					if (episode.playlist.getCurrentIndex() == episode.currentTrack) {
						//Ensure the current track's file is the same
						//as the one reported by the playlist.
						if (currentItem.matches(episode.playlist.getCurrentItem())) {
							//The state is relevant to the current track
							stateChanged = true;
						}
					}
				}
			}

			if (stateChanged) {
				// STATE must be the exact name of a PlaybackState constant, or valueOf throws.
				Podcast6523_Episode.applyPlaybackState(episode, PlaybackState.valueOf(stateName));

				if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
					episode.updateMenuVisibility();
				}
			} else {
				//The state is irrelevant, reset main UI elements.

				//Reset the seekbar that isn't relevant.
				episode.resetSeekBar();
				//Reset the playbutton that isn't relevant.
				Podcast6523_Episode.resetButtons(episode);
				//Stop the timer that isn't relevant.
				episode.stopTimer();
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			//Update the seek position (real-time updates)
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (episode.isCurrentFile(fileName)) {
				// The position is in milliseconds and defaults to 0 when missing.
				int progress = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(progress);
					String timeText = FormatUtils.formatDurationMillis(progress);

					episode.setCurrentTime(timeText);
				}

				//Update the pos cache for the current file
				if (episode.audioCacheService != null) {
					// Storing the position per file lets restoreCacheProgress resume from it
					// later.
					episode.audioCacheService.putInt(fileName, progress);
				}
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			//Nothing to update for now-playing text
		} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			//If the current track is changed, update
			int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			// The track is reloaded only when it differs, which avoids redrawing the same track. A
			// missing index arrives as -1.
			if (trackIndex != episode.currentTrack){
				Podcast6523_Episode.showTrack(episode, trackIndex);
			}
		} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			//Update the state if any media player error occurs
			if (episode.audioService != null) {
				Podcast6523_Episode.showStatus(episode, CacheState.ERROR);
			}
		}
	}
}
