package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles audio service broadcasts for the episode screen.
 */
public class Podcast6535_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	final Podcast6535_Episode episode;
	
		public Podcast6535_Episode$AudioServiceReceiver(Podcast6535_Episode episode) {
			this.episode = episode;
		}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// A state applies only when it comes from player type 2, the type this screen
				// sends, and the playlist's current track is the displayed one.
				if (playerType == 2
						&& episode.playlist != null
						&& item != null
						&& episode.playlist.getCurrentIndex() == episode.trackIndex
						&& item.isSameItem(episode.playlist.getCurrentItem())
						) {
	        		// PlaybackState.valueOf throws for a missing or unknown STATE extra.
	        		PlaybackState playbackState = PlaybackState.valueOf(state);
					episode.updateButtons(playbackState == PlaybackState.Playing);
	
					if (playbackState == PlaybackState.Playing) {
						episode.updateSeekBar();
				
						episode.showBufferingIndicator();
	
						CacheState cacheState = episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING);
						episode.setStatus(cacheState);
					} else if (playbackState == PlaybackState.Paused) {
	    				episode.hideBufferingIndicator();
	
	    				episode.setStatus(CacheState.PAUSED);
	        		} else if (playbackState == PlaybackState.Stopped) {
	    				episode.resetProgress();
	    				episode.showBufferingIndicator();
	    				
	    				CacheState cacheState = episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED);
	    				episode.setStatus(cacheState);
	        		} else if (playbackState == PlaybackState.Preparing) {
	        			episode.showBufferingIndicator();
	        			
	        			if (episode.playlist != null) {
	        				AudioItem currentItem = episode.playlist.getItem(episode.trackIndex);
	        				if (currentItem != null) {
        						if (currentItem.isRemote() && (episode.audioCache == null || !episode.audioCache.isLoaded(currentItem.getUri()))) {
        	        				episode.setStatusText(episode.getString(R.string.buffering));
        	        			}
	        				}
	        			}
	        		}
					if (playbackState == PlaybackState.Playing) {
						episode.updateGotoCurrentItem();
					}
				} else {
					// The state belongs to another player or track.
					episode.resetProgress();
					episode.updateButtons(false);
					episode.showBufferingIndicator();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				String currentUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (episode.isCurrentTrack(currentUri)) {
	        		int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	        		int seek = position;
	        		if (episode.getSeekBar() != null) {
	        			episode.seekBar.setProgress(seek);
	        			episode.setCurrentTime(FormatUtils.formatDurationMillis(seek));
	        		}
					
	        		// The position in milliseconds is saved as the resume point that startPlayback
	        		// and updateSeekBar read back.
	        		if (episode.audioCache != null) {
	        			episode.audioCache.putInt(currentUri, seek);
	        		}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1, which is passed to loadTrack as is. The same index is
				// not reloaded.
				int newIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				if (newIndex != episode.trackIndex) {
					episode.loadTrack(newIndex);
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// An error is shown only while the service is bound.
				if (episode.audioService != null) {
					episode.setStatus(CacheState.ERROR);
				}
			}
		} 
}
