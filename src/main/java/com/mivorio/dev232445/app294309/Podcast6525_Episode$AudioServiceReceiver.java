package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the episode screen from audio service broadcasts.
 */
public class Podcast6525_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast6525_Episode episode;

	public Podcast6525_Episode$AudioServiceReceiver(Podcast6525_Episode episode)
	{
		super();

		this.episode = episode;
	}

	private static PlaybackState parseState(String name)
	{
		if (name == null)
		{
			return null;
		}
		try
		{
			return PlaybackState.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action))
		{
			String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			// Accepted only for player type 2, when the playlist's current index is the shown
			// track and the broadcast item is that same item. Any other state broadcast resets the
			// screen to idle.
			if (playerType == 2 &&
					this.episode.playlist != null &&
					currentItem != null &&
					this.episode.playlist.getCurrentIndex() == this.episode.currentTrack &&
					currentItem.isSameItem(this.episode.playlist.getCurrentItem()))
			{
				PlaybackState state = parseState(stateName);
				// Unknown state names are dropped without touching the screen.
				if (state == null)
				{
					return;
				}
				this.episode.updatePlayButtons(state == PlaybackState.Playing);
				// Same handling as the state branch in loadTrack; keep the two together.
				if (state == PlaybackState.Playing)
				{
					this.episode.updateSeekBar();
					this.episode.stopSpinner();
					this.episode.setStatus(this.episode.resolveState(this.episode.getCurrentUri(), CacheState.PLAYING));
				}
				else if (state == PlaybackState.Paused)
				{
					this.episode.startSpinner();
					this.episode.setStatus(CacheState.PAUSED);
				}
				else if (state == PlaybackState.Stopped)
				{
					this.episode.resetProgress();
					this.episode.stopSpinner();
					this.episode.setStatus(this.episode.resolveState(this.episode.getCurrentUri(), CacheState.STOPPED));
				}
				else if (state == PlaybackState.Preparing)
				{
					this.episode.stopSpinner();
					if (this.episode.playlist != null)
					{
						AudioItem track = this.episode.playlist.getItem(this.episode.currentTrack);
						if (track != null &&
								track.isRemote() &&
								(this.episode.audioCache == null ||
								!this.episode.audioCache.isCached(track.getUri())))
						{
							this.episode.setStatusText(this.episode.getString(R.string.buffering));
						}
					}
				}

				if (state == PlaybackState.Playing)
				{
					this.episode.updateGotoItem();
				}
			}
			else
			{
				this.episode.resetProgress();
				this.episode.updatePlayButtons(false);
				this.episode.stopSpinner();
			}
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action))
		{
			String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (this.episode.isCurrentUri(file))
			{
				// Milliseconds; stored in the cache so the track resumes here later.
				int pos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				if (this.episode.getSeekBar() != null)
				{
					this.episode.seekBar.setProgress(pos);
					this.episode.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
				}

				// Store the seek position in the audio cache.
				if (this.episode.audioCache != null)
				{
					this.episode.audioCache.setPosition(file, pos);
				}
			}
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// Nothing to update for the now playing text.
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action))
		{
			int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);

			// Reloads only when the service has moved to a different index.
			if (trackIndex != this.episode.currentTrack)
			{
				this.episode.loadTrack(trackIndex);
			}
		}
		else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action))
		{
			// The error is shown only while the service is bound.
			if (this.episode.audioService != null)
			{
				this.episode.setStatus(CacheState.ERROR);
			}
		}
	}
}
