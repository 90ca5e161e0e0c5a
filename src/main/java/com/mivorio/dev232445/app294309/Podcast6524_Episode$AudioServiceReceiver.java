package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes audio service broadcasts to the episode screen.
 */
public class Podcast6524_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6524_Episode episode;
	
	public Podcast6524_Episode$AudioServiceReceiver(Podcast6524_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			// Applied only for player type 2, when the playlist's current index is the shown track
			// and the broadcast item matches the playlist's last item. Any other state broadcast
			// resets the bar and shows the play button.
			if(playerType == 2
					&& episode.playlist != null
					&& currentItem != null
					&& episode.playlist.getCurrentIndex() == episode.currentTrack
					&& currentItem.isSameItem(episode.playlist.getLastItem())) {
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				episode.updateButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
				if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.stopSpinner();
					episode.showStatus(episode.statusOrDefault(episode.getCurrentUri(), CacheState.PLAYING));
				} else if(PlaybackState.valueOf(state) == PlaybackState.Paused) {
					episode.startSpinner();
					episode.showStatus(CacheState.PAUSED);
				} else if(PlaybackState.valueOf(state) == PlaybackState.Stopped) {
					episode.resetSeekBar();
					episode.stopSpinner();
					episode.showStatus(episode.statusOrDefault(episode.getCurrentUri(), CacheState.STOPPED));
				} else if(PlaybackState.valueOf(state) == PlaybackState.Preparing) {
					episode.stopSpinner();
					boolean downloadable = false;
					if(episode.playlist != null) {
						AudioItem playItem = episode.playlist.getItem(episode.currentTrack);
						if(playItem != null && playItem.isDownloadable()) {
							downloadable = true;
						}
						if(downloadable && (episode.cacheService == null || !episode.cacheService.isLoaded(playItem.getUrl()))) {
							episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}
				
				if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				episode.resetSeekBar();
				episode.updateButtons(false);
				episode.stopSpinner();
			}
		} else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
			String currentFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if(episode.isCurrentFile(currentFile)) {
				// Position in milliseconds. It is also stored in the cache so a later visit
				// resumes here.
				int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				if(episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
				if(episode.cacheService != null) {
					episode.cacheService.putInt(currentFile, position);
				}
			}
		} else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Nothing to update on this screen.
		} else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			int track = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			// Redraws only when the service moved to a different track. A missing extra gives -1.
			if(track != episode.currentTrack) {
				episode.playTrack(track);
			}
		} else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			if(episode.audioService != null) {
				episode.showStatus(CacheState.ERROR);
			}
		}
	}
}
