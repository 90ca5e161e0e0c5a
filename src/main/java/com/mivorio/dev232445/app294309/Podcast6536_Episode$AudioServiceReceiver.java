package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6536_Episode$AudioServiceReceiver extends BroadcastReceiver  {
	final Podcast6536_Episode episode;

    public Podcast6536_Episode$AudioServiceReceiver(Podcast6536_Episode episode)
    {
      this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	  String action = intent.getAction();
    	  if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
    		  String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
    		  int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
    		  AudioItem nowPlaying = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
    		  boolean handled = false;
    		  // Only player type 2 is handled, the type this activity puts in its PLAY and START
    		  // intents. Beyond that, the playlist's current index must be the shown track and the
    		  // now-playing item must match the playlist's first item.
    		  if (playerType == 2)
    		  {
	    		  if (episode.playlist != null && nowPlaying != null)
	    		  {
	    			  if (episode.playlist.getCurrentIndex() == episode.trackIndex && nowPlaying.isSameAs(episode.playlist.getFirst()))
	    			  {
	    				  // valueOf throws on a null or unknown name.
	    				  PlaybackState state = PlaybackState.valueOf(stateStr);
		                  Podcast6536_Episode.access$3100(episode, state);
	    				  handled = true;
	    				  if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
		    				  episode.updateGotoTrackItem();
		    			  }
	    			  }
	    		  }
    		  }
    		  // Any broadcast not handled above makes the screen look stopped: bar at zero, play
    		  // button shown and spinner off.
    		  if (!handled)  {
    			  episode.resetSeekBar();
    			  Podcast6536_Episode.access$5400(episode);
				  episode.hideBuffering();
    		  }
      	}   
    	  else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
    		  String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
              if (episode.isCurrentTrack(file)) {
        		  int pos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                  if (episode.getSeekBar() != null) {
                      episode.seekBar.setProgress(pos);
                      episode.setCurrentTime(FormatUtils.formatDurationMillis(pos));
                  }
                  if (episode.audioCacheService != null) {
						// The position is stored per file so a later load of the track restores
						// it.
						episode.audioCacheService.putInt(file, pos);
		    	  }
			  }
    	  }
    	  else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	      // no action needed
    	  }
    	  else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
    		  // A missing index gives -1, which still differs from any shown track and is passed
    		  // on.
    		  int pos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
    		  if (pos != episode.trackIndex) {
    			  Podcast6536_Episode.access$2800(episode, pos);
    		  }
    	  }
    	  else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
    		  if (episode.audioService != null) {
    			  Podcast6536_Episode.access$3200(episode, CacheState.ERROR);
    		  }
    	  }
    	}
	}
