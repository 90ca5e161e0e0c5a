package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes playback broadcasts to the episode screen.
 */
public class Podcast6537_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast6537_Episode activity;
	
	public Podcast6537_Episode$AudioServiceReceiver(Podcast6537_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		String action = intent.getAction();
		
		if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);								
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			
			// A state change is applied only when it comes from player type 2, the playlist's
			// current index equals the shown track, and the item matches the playlist's current
			// item. Any other state broadcast resets the screen to not playing.
			if (playerType == 2 
					&& activity.playlist != null && currentItem != null 
					&& activity.playlist.getCurrentIndex() == activity.trackIndex && 
					currentItem.isSameItem(activity.playlist.getCurrentItem())) {
				// valueOf throws if STATE is missing or is not a PlaybackState name.
				activity.updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
				
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					activity.updateSeekBar();						
					activity.startTicker();						
					activity.showPlayerState(activity.resolveState(activity.getCurrentUri(), CacheState.PLAYING));
				} else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
					activity.stopTicker();					
					activity.showPlayerState(CacheState.PAUSED);					
				} else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
					activity.resetProgress();						
					activity.startTicker();
					
					activity.showPlayerState(activity.resolveState(activity.getCurrentUri(), CacheState.STOPPED));						
				} else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {	
					activity.startTicker();
					
					if (activity.playlist != null) {
						AudioItem item = activity.playlist.getItem(activity.trackIndex);

						if (item != null && item.isDownloadable()) {
							// if there is no audio cache service, assume no download
							if (activity.audioCacheService == null || !activity.audioCacheService.isLoaded(item.getUri()))
								activity.setStatus(activity.getString(R.string.buffering));
						}								
					}												
				} 
				
				// The goto item is refreshed only when playback starts.
				if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					activity.updateGotoMenuItem();	
				
			} else {
				activity.resetProgress();
				activity.updatePlayPauseButtons(false);
				activity.startTicker();						
			}																																				
		} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {	
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			
			// Positions for other episodes are ignored. A matching one is also stored in the cache
			// as the resume point.
			if (activity.isCurrent(filename)) {
				int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				
				if (activity.getSeekBar() != null) {
					activity.seekBar.setProgress(position);									
					activity.setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
				
				if (activity.audioCacheService != null)
					activity.audioCacheService.putInt(filename, position);
			}			
		} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// no op
		} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
			int track = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			
			// Moves the screen to the service's new track. A missing extra arrives as -1.
			if (track != activity.trackIndex) {
				activity.showTrack(track);
			}										
		} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
			if (activity.audioService != null) {
				activity.showPlayerState(CacheState.ERROR);										
			}			
		}			
	}
}
