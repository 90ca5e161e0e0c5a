package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6531$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6531 activity;

	public Podcast6531$AudioCacheServiceReceiver(final Podcast6531 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Podcast6531 activity = this.activity;
		final String action = intent.getAction();

		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					int playlistIndex = -1;

					if (this.activity.playlist != null) {
						playlistIndex = this.activity.playlist.indexOf(url);
					}

					if (playlistIndex != -1 && intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
						if (this.activity.audioService != null) {
							this.activity.audioService.setPlaylist(this.activity.playlist);
							this.activity.audioService.reset();

							final AudioService audioService = this.activity.audioService;
                            audioService.setPlaying(true);
						}

						final Intent audioIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this.activity, AudioService.class);
						audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlistIndex);

						final int playerType = 2;
						audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);

                        this.activity.startService(audioIntent);
                        this.activity.startAudioService();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");

				if (url != null && url.length() > 0 && this.activity.playlist != null && this.activity.playlist.indexOf(url) != -1) {
					Toast.makeText(this.activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");

				if (filename != null && filename.equals("Podcast6531_cache.dat")) {
					activity.loadTask = new CacheCleanupTask2(activity);

					if (activity.loadTask != null) {
						activity.loadTask.execute();
					}

					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			}
		}
	}
}
