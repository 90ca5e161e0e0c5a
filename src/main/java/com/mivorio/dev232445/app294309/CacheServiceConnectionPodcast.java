/*
 * Binds the podcast list screen to the audio cache service. On connect it stores the service and
 * calls playItem with a fixed name. It turns on cache use in the audio service only if that
 * service holds this screen's playlist, makes the list adapter read item status from the cache,
 * and starts the cache refresh. On disconnect it clears the bound flag and playlistListener and
 * detaches the adapter.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionPodcast implements ServiceConnection {

    final Podcast6533 podcast;

    CacheServiceConnectionPodcast(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        podcast.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        podcast.cacheServiceBound = true;
        final String receiverName = "Podcast6533_cache.dat";
        podcast.cacheService.playItem(receiverName);
        if ((podcast.audioService != null) && (podcast.playlist != null)) {
            if (podcast.playlist.matches(podcast.audioService.getPlaylist())) {
                podcast.audioService.setUseCache(true);
            }
        }
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(podcast.cacheService);
        }
        podcast.startCacheRefresh();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        podcast.cacheServiceBound = false;
        podcast.playlistListener = null;
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            // The cast gives the null argument the CacheStore type; the cacheService field itself
            // keeps its old value.
            adapter.setStatusSource((CacheStore) null);
        }
    }

}
