package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Updates the episode screen from cache service events. Apart from LOADED, an event is acted on
 * only if its file is the shown track's file.
 */
public class Podcast6522_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast6522_Episode episode;
			
	public Podcast6522_Episode$AudioCacheServiceReceiver(Podcast6522_Episode podcast6522_episode)
	{
		episode = podcast6522_episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
        String file;
        String status;
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action))
		{
            file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
            // Only a load of this screen's cache file refreshes the menu.
            if (file != null && file.equals("Podcast6522_cache.dat"))
			{
				episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
			{
				episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
			{
				Podcast6522_Episode.hideDownloadProgress(episode);
				episode.updateMenuItems();
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				// Auto-play shows and stores PLAYING before the PLAY intent for the shown track
				// goes out.
				if (autoplay)
				{
					Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					Podcast6522_Episode.showCacheState(episode, CacheState.PLAYING);
					Podcast6522_Episode.saveCacheState(episode, file, CacheState.PLAYING);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					Podcast6522_Episode.launchAudioService(episode, playIntent);
				}
				else
				{
					Podcast6522_Episode.showCacheState(episode, CacheState.DOWNLOADED);
					Podcast6522_Episode.saveCacheState(episode, file, CacheState.DOWNLOADED);
				}
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action))
		{
			file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
			{
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null)
				{
					// The deleted notice stays for 4.5 s before the updater runs.
					episode.handler.postDelayed(new AudioCacheReceiverUpdater(this), 4500L);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action))
		{
			file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
			{
				Podcast6522_Episode.showCacheState(episode, CacheState.CANCELLED);
				episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action))
		{
			file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
			{
				String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				// A message from the service is shown in preference to the generic ERROR label.
				if (error != null && error.length() > 0)
				{
					episode.setStatusText((new StringBuilder("Error: ")).append(error).toString());
				}
				else
				{
					Podcast6522_Episode.showCacheState(episode, CacheState.ERROR);
				}
				episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
			{
				status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				if (status != null)
				{
					// STATUS must match a CacheState constant name exactly; any other string makes
					// valueOf throw.
					CacheState state = CacheState.valueOf(status);
					Podcast6522_Episode.showCacheState(episode, state);
					episode.updateMenuItems();
				}
			}
		}
	}
}
