/*
 * Handles the Podcast6525 list screen's binding to the audio service. On connect it stores the
 * service on the screen and marks it bound. If the screen has a playlist, it either loads that
 * playlist into an empty service or switches the screen to the service's instance when the two
 * match. In both of those cases, and also when the service keeps a different playlist, it then
 * starts a cache load task. The options menu is rebuilt on every connect.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast6525 list screen to the audio service and makes both use one playlist.
 */
final class AudioServiceConnection4 implements ServiceConnection {

    final Podcast6525 podcast;

    AudioServiceConnection4(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The cast assumes the binder is a ServiceBinder wrapping an AudioService; any other
        // binder throws ClassCastException here.
        podcast.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        podcast.audioServiceBound = true;
        if(podcast.playlist != null && podcast.audioService != null)
        {
            Playlist servicePlaylist = podcast.audioService.getPlaylist();
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
            } else
            if(podcast.playlist.matches(servicePlaylist))
            {
                // The list shows the same playlist object the service uses; a different playlist
                // in the service stays as it is.
                podcast.playlist = servicePlaylist;
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
                PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
                if(adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }
            // A new task object is created and run on every connect that has a local playlist,
            // whichever branch ran above.
            podcast.cacheLoadTask = new Podcast6525CacheLoadTask(podcast);
            podcast.cacheLoadTask.execute(new Void[0]);
        }
        // Rebuilt outside the playlist check, so the menu reflects the binding even when the
        // screen has no playlist.
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared; audioService keeps its last reference.
        podcast.audioServiceBound = false;
    }
}
