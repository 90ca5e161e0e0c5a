/*
 * Connects the podcast list screen to the audio player service. If the screen has a playlist, it
 * either takes the player's matching playlist and gives it to the adapter, or hands its own to a
 * player that has none. In both cases the player is prepared with cache use on, and then a
 * CacheSyncTask reconciles states. A non-matching, non-empty player playlist is left alone, and
 * disconnect clears only audioServiceBound.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection5
        implements ServiceConnection {
    final Podcast6527 podcast;

    PlaylistServiceConnection5(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioService = ((AudioService) ((ServiceBinder) binder).getService());
        this.podcast.audioServiceBound = true;
        if ((this.podcast.playlist != null) && (this.podcast.audioService != null)) {
            Playlist current = this.podcast.audioService.getPlaylist();
            if ((current != null) && (current.size() != 0)) {
                if (this.podcast.playlist.matches(current)) {
                    this.podcast.playlist = current;
                    this.podcast.audioService.prepare();
                    this.podcast.audioService.setUseCache(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
            } else {
                // The service has no playlist yet, so hand it ours
                this.podcast.audioService.setPlaylist(this.podcast.playlist);
                this.podcast.audioService.prepare();
                this.podcast.audioService.setUseCache(true);
            }
            // Runs after any playlist swap above, so the task reads the final playlist; it also
            // runs when the playlists did not match.
            this.podcast.cacheLoadTask = new CacheSyncTask(this.podcast);
            this.podcast.cacheLoadTask.execute();
        }
        this.podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.podcast.audioServiceBound = false;
    }
}
