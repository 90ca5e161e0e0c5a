/*
 * Binds the playlist screen to the cache service. On connect it stores the service, sets the bound
 * flag, makes the service the list adapter's status source and starts the refresh task. On
 * disconnect it clears the bound flag, the cache store reference and the adapter's status source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
    final Podcast6526 activity;

    CacheServiceConnection5(Podcast6526 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheServiceBound = true;
        // Runs before the cache flag, the adapter or the controls touch the new service.
        activity.cacheService.playItem("Podcast6526_cache.dat");
        // Caching is forced on only when the service holds this activity's playlist.
        if(activity.audioService != null && activity.playlist != null && activity.playlist.matches(activity.audioService.getPlaylist())) {
            activity.audioService.setUseCache(true);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
        if(adapter != null)
            adapter.setStatusSource(activity.cacheService);
        activity.startRefreshTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        activity.cacheStore = null;
        PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
        if(adapter != null)
            adapter.setStatusSource(null);
    }
}
