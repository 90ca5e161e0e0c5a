package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors audio service broadcasts onto the episode screen's seek bar, buttons and status.
 */
public class Podcast6529_Episode$AudioServiceReceiver extends BroadcastReceiver {
        
        final Podcast6529_Episode episode;

		public Podcast6529_Episode$AudioServiceReceiver(final Podcast6529_Episode activity) {
            this.episode = activity;
        }

		/**
		 * Gives null for a missing or unknown name, so none of the state branches below match.
		 */
		private static PlaybackState toPlaybackState(final String name) {
			if (name == null) {
				return null;
			}
			try {
				return PlaybackState.valueOf(name);
			} catch (IllegalArgumentException ex) {
				return null;
			}
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				// service state changed
				final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				// Only player type 2 for the playlist's current item, and only when that item is
				// the shown track, updates state. Anything else resets the view to not playing.
				final AudioItem itemName = (AudioItem) intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");

				// ensure my player type and my track
				if (playerType == 2 && episode.playlist != null && itemName != null && episode.playlist.getCurrentIndex() == episode.trackIndex && itemName.isSameAs(episode.playlist.getCurrentItem())) {
					// change buttons and display status 
					final PlaybackState ps = toPlaybackState(state);
					
					episode.updatePlayPauseButtons(ps == PlaybackState.Playing);
					
					if (ps == PlaybackState.Playing) {
						episode.refreshPlaybackUi();
						episode.showLoading();
						episode.setStatus(episode.getCacheStateOr(episode.getCurrentUri(), CacheState.PLAYING));							
					} else if (ps == PlaybackState.Paused) {
						episode.hideLoading();
						episode.setStatus(CacheState.PAUSED);							
					} else if (ps == PlaybackState.Stopped) {
						episode.resetProgress();
						episode.showLoading();
						episode.setStatus(episode.getCacheStateOr(episode.getCurrentUri(), CacheState.STOPPED));
					} else if (ps == PlaybackState.Preparing) {
						episode.showLoading();
						if (episode.playlist != null) {
							final AudioItem i = episode.playlist.getItem(episode.trackIndex);
							if (i != null) {
								if (i.isRemote()
								&& (episode.audioCacheService == null || !episode.audioCacheService.isInCache(i.getUri()))) {
									episode.setStatusText(episode.getString(R.string.buffering));
								}
							}
						}
					}
					
	                if (ps == PlaybackState.Playing) {
	                	episode.updateGotoMenuItem();  // time to recheck
	                }
				} else {
					episode.resetProgress();
					episode.updatePlayPauseButtons(false); // update anyway
					
					episode.showLoading();
				}
				
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				// service play position changed

				final String u = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");

				if (episode.isCurrentUri(u)) {

					// Milliseconds. It is also stored in the cache as the resume point for this
					// uri.
					final int seekPos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);

					if (episode.getSeekBar() != null) {
						episode.seekBar.setProgress(seekPos);
						episode.setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
					}

					if (episode.audioCacheService != null) {
						episode.audioCacheService.putInt(u, seekPos);
					}
				}

			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now playing text is not shown

			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				final int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1); 
				
				// Ignores the track already shown and indices outside the playlist.
				if (trackIndex != episode.trackIndex && episode.playlist != null && episode.playlist.isValidIndex(trackIndex)) {
					episode.showTrack(trackIndex);
				}

			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (episode.audioService != null) {
					episode.setStatus(CacheState.ERROR);
				}				
			}
		}
        
    }
