/*
 * Binds the Podcast6523 playlist screen to the audio playback service. On connect it stores the
 * service and sets serviceBound. If the screen has a playlist, it either adopts a matching service
 * playlist or hands its own to a service with nothing queued, preparing it with caching on, and
 * then starts a cache refresh. The options menu is invalidated whether or not a playlist exists.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistAudioServiceConnection implements ServiceConnection{

    final Podcast6523 podcast;

    PlaylistAudioServiceConnection(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        PlaylistAudioServiceConnection.this.podcast.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        PlaylistAudioServiceConnection.this.podcast.serviceBound = true;
        if(PlaylistAudioServiceConnection.this.podcast.playlist != null && PlaylistAudioServiceConnection.this.podcast.audioService != null)
        {
            Playlist servicePlaylist = PlaylistAudioServiceConnection.this.podcast.audioService.getPlaylist();
            // A non-empty service playlist that doesn't match is left untouched, but refreshCache
            // still runs.
            if(servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if(PlaylistAudioServiceConnection.this.podcast.playlist.matches(servicePlaylist))
                {
                    PlaylistAudioServiceConnection.this.podcast.playlist = servicePlaylist;
                    PlaylistAudioServiceConnection.this.podcast.audioService.prepare();
                    PlaylistAudioServiceConnection.this.podcast.audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)PlaylistAudioServiceConnection.this.podcast.getListAdapter();
                    // The adapter is pointed at the service's playlist, so the list shows the same
                    // instance the service updates.
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            } else
            {
                PlaylistAudioServiceConnection.this.podcast.audioService.setPlaylist(PlaylistAudioServiceConnection.this.podcast.playlist);
                PlaylistAudioServiceConnection.this.podcast.audioService.prepare();
                PlaylistAudioServiceConnection.this.podcast.audioService.setUseCache(true);
            }
            PlaylistAudioServiceConnection.this.podcast.refreshCache();
        }
        PlaylistAudioServiceConnection.this.podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared. audioService keeps its old reference, so a null check alone
        // does not show whether the service is still connected.
        PlaylistAudioServiceConnection.this.podcast.serviceBound = false;
    }
}
