package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Cache service broadcasts for the list. It holds the activity and reads its playlist and services
 * directly.
 */
public class Podcast6522$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast6522 activity;
    public Podcast6522$AudioCacheServiceReceiver(Podcast6522 activity) {
        super();
        this.activity = activity;
    }
	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        // Any status change redraws the whole list, because the broadcast is not matched to a
        // single row.
        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Update the play/download/stream icon for a track.
            BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
            || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Track was downloaded; play it if requested.
            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                int index = -1;
                if (activity.playlist != null) {
                    index = activity.playlist.indexOfUri(uri);
                }
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                // The request is ignored unless autoplay was asked for and the URI belongs to this
                // activity's playlist.
                if (index != -1 && autoplay) {
                    // The service gets the playlist only if it is already bound. The PLAY intent
                    // is sent either way and starts the service when needed.
                    if (activity.audioService != null) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                        activity.audioService.setManualSelection(true);
                    }

                    Intent playIntent = new Intent(
                            "com.mivorio.dev232445.app294309.audio.action.PLAY"
                            , null
                            , activity, AudioService.class
                    );
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index); 
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    activity.startService(playIntent);

                    // The bind happens after the start. bindAudioService skips it if a bind is
                    // already up or pending.
                    activity.bindAudioService();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                int index = -1;
                if (activity.playlist != null) {
                    index = activity.playlist.indexOfUri(uri);
                }
                // Deletions of tracks that are not in this playlist are not announced.
                if (index != -1) {
                    Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }            
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
        	// Sync the playlist with the loaded cache information.
            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
            // Only this screen's cache file triggers a sync, since other playlists' caches share
            // the broadcast.
            boolean isCompatibleCache = (filename != null && filename.equals("Podcast6522_cache.dat"));
            if (isCompatibleCache) {
                // The task is stored on the activity so onStop can cancel it.
                activity.infoTask = new PlaylistCacheSyncTask(activity);
                if (activity.infoTask != null) {
                	activity.infoTask.execute(new Void[0]);
                }
                
                // Update the play/download/stream icon for a track.
                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
