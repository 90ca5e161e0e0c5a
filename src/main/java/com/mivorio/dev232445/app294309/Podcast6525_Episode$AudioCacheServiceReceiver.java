package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Updates the episode screen from cache service broadcasts. Every branch acts only on the uri of
 * the shown track and ignores others.
 */
public class Podcast6525_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast6525_Episode episode;

	public Podcast6525_Episode$AudioCacheServiceReceiver(Podcast6525_Episode episode)
	{
		super();

		this.episode = episode;
	}

	/**
	 * Null or unknown names give null, so a bad STATUS extra is ignored instead of throwing.
	 */
	private static CacheState parseState(String name)
	{
		if (name == null)
		{
			return null;
		}
		try
		{
			return CacheState.valueOf(name);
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

		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Only the cache file this screen saves in onStop.
			if (fileName != null &&
					fileName.equals("Podcast6525_cache.dat"))
			{
				this.episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null &&
					uri.length() > 0 &&
					uri.equals(this.episode.getCurrentUri()))
			{
				this.episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null &&
					uri.length() > 0 &&
					uri.equals(this.episode.getCurrentUri()))
			{
				if (this.episode.downloadProgress == null)
				{
					this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
				}
				if (this.episode.downloadProgress != null)
				{
					this.episode.downloadProgress.setVisibility(View.GONE);
				}
	
				this.episode.updateMenuItems();

				// With AUTOPLAY the finished download starts playing; otherwise it is only marked
				// DOWNLOADED.
				boolean autoStart = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				if (autoStart)
				{
					Intent svc = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");

					this.episode.setStatus(CacheState.PLAYING);
					if (uri != null && this.episode.audioCache != null && this.episode.playlist != null)
					{
						// -1 means no service is bound; the state is then stored without a
						// position.
						int currentTrackPos = this.episode.audioService != null ? this.episode.audioService.getCurrentPosition() : -1;
						if (currentTrackPos != -1)
						{
							this.episode.audioCache.setState(uri, currentTrackPos, CacheState.PLAYING);
						}
						else
						{
							this.episode.audioCache.setState(uri, CacheState.PLAYING);
						}
					}

					// Player type 2 matches what AudioServiceReceiver accepts.
					svc.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.episode.currentTrack);
					svc.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

					this.episode.startAudioService(svc);
				}
				else
				{
					this.episode.setStatus(CacheState.DOWNLOADED);
					if (uri != null && this.episode.audioCache != null && this.episode.playlist != null)
					{
						int currentTrackPos = this.episode.audioService != null ? this.episode.audioService.getCurrentPosition() : -1;
						if (currentTrackPos != -1)
						{
							this.episode.audioCache.setState(uri, currentTrackPos, CacheState.DOWNLOADED);
						}
						else
						{
							this.episode.audioCache.setState(uri, CacheState.DOWNLOADED);
						}
					}
				}
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null &&
					uri.length() > 0 &&
					uri.equals(this.episode.getCurrentUri()))
			{
				this.episode.setStatusText(context.getString(R.string.status_deleted));
				if (this.episode.handler != null)
				{
					// The deleted text stays about 4.5 s (4500 ms) before a ReceiverStateRefresher
					// runs with this receiver.
					this.episode.handler.postDelayed(new ReceiverStateRefresher(this), 4500L);
				}

				Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null &&
					uri.length() > 0 &&
					uri.equals(this.episode.getCurrentUri()))
			{
				this.episode.setStatus(CacheState.CANCELLED);

				this.episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null &&
					uri.length() > 0 &&
					uri.equals(this.episode.getCurrentUri()))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				// A message from the sender is preferred over the generic ERROR text.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					this.episode.setStatusText("Error: " + errorMessage);
				}
				else
				{
					this.episode.setStatus(CacheState.ERROR);
				}

				this.episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			// Status broadcasts carry the uri in FILE, not FROM_URI.
			String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (file != null &&
					file.length() > 0 &&
					file.equals(this.episode.getCurrentUri()))
			{
				String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				CacheState state = parseState(status);
				if (state != null)
				{
					this.episode.setStatus(state);

					this.episode.updateMenuItems();
				}
			}
		}
	}
}
