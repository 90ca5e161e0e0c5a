/*
 * Links the playlist screen to the audio player. On connect with a playlist, an empty player
 * receives it; a player already holding a matching one keeps it, and the screen and its adapter
 * switch to the player's instance. In both of those cases playback is prepared, the cache is
 * switched on, and a CacheCleanupTask2 starts. The options menu is rebuilt on every connect.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection6 implements ServiceConnection {
    final Podcast6531 podcast;

    PlaylistServiceConnection6(Podcast6531 podcast6531) {
        this.podcast = podcast6531;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.podcast.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        // The bound flag is set before the null check, so it is set even if no service was
        // returned.
        this.podcast.audioServiceBound = true;
        if (this.podcast.playlist != null && this.podcast.audioService != null) {
            Playlist s = this.podcast.audioService.getPlaylist();
            if (s == null || s.size() == 0) {
                this.podcast.audioService.setPlaylist(this.podcast.playlist);
                this.podcast.audioService.prepare();
                this.podcast.audioService.setUseCache(true);
            } else if (this.podcast.playlist.matches(s)) {
                this.podcast.playlist = s;
                this.podcast.audioService.prepare();
                this.podcast.audioService.setUseCache(true);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.podcast.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(s);
                }
            }
            // The cleanup task also runs when the player keeps a different, non-matching playlist,
            // where neither prepare nor setUseCache is called.
            this.podcast.loadTask = new CacheCleanupTask2(this.podcast);
            this.podcast.loadTask.execute();
        }
        this.podcast.invalidateOptionsMenu();
    }

    /**
     * Only the flag is cleared; audioService keeps its reference.
     */
    public void onServiceDisconnected(ComponentName componentName) {
        this.podcast.audioServiceBound = false;
    }
}
