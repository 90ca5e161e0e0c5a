package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles audio service broadcasts for this screen.
 */
public class Podcast6541_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast6541_Episode episode;

	public Podcast6541_Episode$AudioServiceReceiver(Podcast6541_Episode episode) {
		this.episode = episode;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String broadcastAction = intent.getAction();
		if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(broadcastAction)) {
	    	String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			// A state change is applied only when it is for player type 2, the playlist's current
			// track is the one shown, and the item matches. Anything else resets the controls to a
			// stopped look.
			if(playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentTrackIndex() == episode.currentTrack && currentItem.isSameItem(episode.playlist.getCurrentItem())){
				// stateString must be a PlaybackState name. Enum.valueOf throws on null or an
				// unknown name.
				final PlaybackState state = PlaybackState.valueOf(stateString);
						    		
				episode.showPlayPauseButtons(state == PlaybackState.Playing);
				
					if(state == PlaybackState.Playing) {
				    	episode.syncPlaybackUi();
						episode.stopSpinner();
						episode.showCacheState(episode.resolveCacheState(episode.getCurrentUri(), CacheState.PLAYING));
					} else if(state == PlaybackState.Paused) {
						episode.startSpinner();
						episode.showCacheState(CacheState.PAUSED);
					} else if(state == PlaybackState.Stopped) {
						episode.resetSeekBar();
						episode.stopSpinner();
						episode.showCacheState(episode.resolveCacheState(episode.getCurrentUri(), CacheState.STOPPED));
					} else if(state == PlaybackState.Preparing) {
						episode.stopSpinner();
						if(episode.playlist != null) {
							AudioItem trackItem = episode.playlist.getItem(episode.currentTrack);
							if(trackItem != null) {
								// Additionally, if the item is not cached, and we're playing from the network, display Buffering status
								if(trackItem.isCacheable() && (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(trackItem.getUri()))) {
									episode.setStatusText(episode.getString(R.string.buffering));
								}
							}
						}
					}
						
					if(PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
							episode.updateMenuItems();
					}
				} else {
					episode.resetSeekBar();
					
					episode.showPlayPauseButtons(false);
					episode.stopSpinner(); // Also makes the time visible again if it was blinking
				}
	    	} else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
	    		final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	    		if(episode.isCurrentFile(uriString)) {
	    			// The position is in milliseconds. It also becomes the resume point stored in
	    			// the cache.
	    			final int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	    			if(episode.getSeekBar() != null){
	    				episode.seekBar.setProgress(seekPosition);
						episode.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
	    			}
	    			// Also mark the current position in the audio cache
	    			if(episode.audioCacheService != null) {
	    				episode.audioCacheService.putInt(uriString, seekPosition);
	    			}
	    		}
	    	} else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
	    		// Nothing to update for the now playing text
	    	} else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
	    		final int track = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
	    		// Broadcasts for the track already shown are ignored, so the views are not
	    		// refilled.
	    		if(track != episode.currentTrack){
	    			episode.showTrack(track);
	    		}
	    	} else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(broadcastAction)){
	    		if(episode.audioService != null) {
	    			episode.showCacheState(CacheState.ERROR);
	    		}
	    	}
	}
};
