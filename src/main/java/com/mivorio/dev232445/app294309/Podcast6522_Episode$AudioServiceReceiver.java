package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the episode screen from player events. State changes apply only for player type 2 and
 * when the playlist's current item is the shown track. Anything else makes the screen look
 * stopped.
 */
public class Podcast6522_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast6522_Episode episode;

	
	public Podcast6522_Episode$AudioServiceReceiver(Podcast6522_Episode podcast6522_episode)
	{
		episode = podcast6522_episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
        String string;
        int position;
        int index;
		if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action))
		{
			string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
            AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
            if (playerType == 2 && episode.playlist != null && item != null
            		&& episode.playlist.getCurrentIndex() == episode.trackIndex
            		&& item.matches(episode.playlist.getCurrentItem()))
            {
            	Podcast6522_Episode.applyPlaybackState(episode, PlaybackState.valueOf(string));
            	// A new play can change which track is current, so the goto item is checked again.
            	if (PlaybackState.valueOf(string) == PlaybackState.Playing)
            	{
            		episode.updateMenuVisibility();
            	}
            }
            else
            {
            	episode.resetSeekBar();
            	Podcast6522_Episode.showPlayButton(episode);
            	episode.showTimeDisplay();
            }
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action))
		{
			string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			// Each position update also becomes the stored resume point for that file, in
			// milliseconds.
			if (episode.isCurrentFile(string))
			{
				position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null)
				{
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(FormatUtils.formatMillis(position));
				}
				if (episode.audioCache != null)
				{
					episode.audioCache.putInt(string, position);
				}
			}
		}
		else if (!"com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action))
			{
				index = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				// Redraws only when the service moved to a different index than the shown one.
				if (index != episode.trackIndex)
				{
					Podcast6522_Episode.showTrack(episode, index);
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action) && episode.audioService != null)
			{
				Podcast6522_Episode.showCacheState(episode, CacheState.ERROR);
			}
		}
	}
}
