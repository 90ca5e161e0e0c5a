package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the episode screen from audio service broadcasts.
 */
public class Podcast6539_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast6539_Episode episode;

	public Podcast6539_Episode$AudioServiceReceiver(Podcast6539_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			// A state change applies only when it comes from player type 2, the playlist's current
			// index is the shown track, and the item is the playlist's last item. Anything else
			// resets the screen to not playing.
			if(playerType == 2
					&& episode.playlist != null 
					&& item != null
					&& episode.playlist.getCurrentIndex() == episode.trackIndex
					&& item.isSameItem(episode.playlist.getLastItem())) {
				PlaybackState playbackState = PlaybackState.valueOf(state);
				episode.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
				if(playbackState == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.stopBufferingAnimation();
					CacheState playstate = episode.statusOrDefault(episode.getCurrentUrl(), CacheState.PLAYING);
					episode.setStatusText(playstate);
				}
				else if(playbackState == PlaybackState.Paused) {
					episode.startBufferingAnimation();
					episode.setStatusText(CacheState.PAUSED);
				}
				else if(playbackState == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.stopBufferingAnimation();
					CacheState stopstate = episode.statusOrDefault(episode.getCurrentUrl(), CacheState.STOPPED);
					episode.setStatusText(stopstate);
				}
				else if(playbackState == PlaybackState.Preparing) {
					episode.stopBufferingAnimation();
					if(episode.playlist != null) {
						AudioItem prepitem = episode.playlist.getItem(episode.trackIndex);
						if(prepitem != null && prepitem.isDownloadable() && (episode.audioCache == null || !episode.audioCache.isLoaded(prepitem.getUrl()))) {
							episode.setStatusMessage(episode.getString(R.string.buffering));
						}
					}
				}
				// The goto item is refreshed only when playback starts.
				if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
					episode.updateGotoMenuItem();
				}
			}
			else {
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.stopBufferingAnimation();
			}
		}
		else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			String current_file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
            if(episode.isCurrentFile(current_file)) {
                int seek_position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                if(episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(seek_position);
                    String currentTime = FormatUtils.formatDurationMillis(seek_position);
                    episode.setCurrentTime(currentTime);
                }
                if(episode.audioCache != null) {
                    // The position, in milliseconds, is kept per file in the cache, so
                    // updateProgressFromCache can restore it when the episode is shown again.
                    episode.audioCache.putInt(current_file, seek_position);
                }
            }
		}
		else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Nothing to update for the now playing text
		}
		else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			int currentTrack = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			// The track is redrawn only when the service has moved to a different track from the
			// one shown.
			if(currentTrack != episode.trackIndex) {
				episode.showTrack(currentTrack);
			}
		}
		else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			// Errors are shown only while the service is bound.
			if(episode.audioService != null) {
				episode.setStatusText(CacheState.ERROR);
			}
		}
	}
}
