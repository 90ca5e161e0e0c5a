package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast6525$AudioCacheServiceReceiver extends BroadcastReceiver {
        final Podcast6525 activity;

        public Podcast6525$AudioCacheServiceReceiver(Podcast6525 activity) {
          this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        /*
	         * Notify the activity that it needs to refresh the
	         * playlist list.
	         */
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		        if (adapter != null)
			        adapter.notifyDataSetChanged();
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
			        || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		        String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
		        if (fileName != null && fileName.length() > 0) {
			        int trackIndex = -1;
			        if (activity.playlist != null)
				        trackIndex = activity.playlist.indexOfUri(fileName);
			        if (trackIndex != -1) {
				        /*
				         * If the downloaded file was a track selected for playing by
				         * the user, autoplay it.
				         */
				        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				        if (autoplay) {
					        if (activity.audioService != null) {
						        activity.audioService.setPlaylist(activity.playlist);
						        activity.audioService.refresh();
						        activity.audioService.setUserStarted(true);
					        }
					        Intent autoplayIntent = new Intent(
							        "com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
					        autoplayIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					        autoplayIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					        activity.startService(autoplayIntent);
					        activity.bindAudioService();
				        }
			        }
		        }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
		        String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
		        if (fileName != null && fileName.length() > 0) {
			        if (activity.playlist != null) {
				        if (activity.playlist.indexOfUri(fileName) != -1) {
					        Toast
							        .makeText(
									        activity,
									        context.getString(R.string.downloaded_file_deleted),
									        Toast.LENGTH_LONG).show();
				        }
			        }
		        }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
		        String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
		        if (fileName != null && fileName.equals("Podcast6525_cache.dat")) {
			        activity.cacheLoadTask = new CacheLoadTask(activity);
			        if (activity.cacheLoadTask != null)
				        activity.cacheLoadTask.execute(new Void[0]);
			        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			        if (adapter != null)
				        adapter.notifyDataSetChanged();
		        }
	        }
        }

    }
