/*
 * Connects the playlist screen to the audio service. An empty service receives this screen's
 * playlist; a service holding a matching playlist replaces the screen's copy and hands it to the
 * adapter. In both cases the service is prepared and caching is turned on. The refresh task starts
 * whenever a playlist and the service both exist.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection4 implements ServiceConnection {
    final Podcast6526 activity;

    PlaylistServiceConnection4(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.audioServiceBound = true;
        if(activity.playlist != null && activity.audioService != null) {
            Playlist existingPlaylist = activity.audioService.getPlaylist();
            // A different non-empty playlist in the service is left untouched, so what the service
            // holds is not replaced.
            if(existingPlaylist == null || existingPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.prepare();
                activity.audioService.setUseCache(true);
            } else if(activity.playlist.matches(existingPlaylist)) {
                activity.playlist = existingPlaylist;
                activity.audioService.prepare();
                activity.audioService.setUseCache(true);
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(existingPlaylist);
            }
            activity.startRefreshTask();
        }
        // Runs even without a playlist, so the options menu reflects the new connection.
        activity.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.audioServiceBound = false;
    }
}
