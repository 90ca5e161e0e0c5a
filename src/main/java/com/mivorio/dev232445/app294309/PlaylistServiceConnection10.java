/*
 * Binds the playlist screen to the audio playback service. With a local playlist, it adopts a
 * matching service playlist or loads its own into an empty service. In either case it prepares
 * playback and turns on cache use. A non-empty, non-matching service playlist is left in place. A
 * CacheSyncTask2 then runs whenever a playlist and a service are present. The options menu is
 * refreshed in all cases.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection10 implements ServiceConnection
{
    final Podcast6539 podcast6539;
    
    PlaylistServiceConnection10(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }
    
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.podcast6539.audioService = (AudioService) ((ServiceBinder)binder).getService();
        this.podcast6539.serviceBound = true;
        if (this.podcast6539.playlist != null && this.podcast6539.audioService != null) {
            final Playlist playlist = this.podcast6539.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                // Adopting the service's instance and handing it to the adapter keeps the list
                // drawing the player's live playlist.
                if (this.podcast6539.playlist.matches(playlist)) {
                    this.podcast6539.playlist = playlist;
                    this.podcast6539.audioService.prepare();
                    this.podcast6539.audioService.setUseCache(true);
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast6539.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
            }
            else {
                this.podcast6539.audioService.setPlaylist(this.podcast6539.playlist);
                this.podcast6539.audioService.prepare();
                this.podcast6539.audioService.setUseCache(true);
            }
            this.podcast6539.cacheLoadTask = new CacheSyncTask2(this.podcast6539);
            this.podcast6539.cacheLoadTask.execute();
        }
        this.podcast6539.invalidateOptionsMenu();
    }
    
    public final void onServiceDisconnected(final ComponentName componentName) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.podcast6539.serviceBound = false;
    }
}
