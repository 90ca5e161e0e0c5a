/*
 * Binds the audio service to the playlist screen and reconciles playlists. A matching service
 * playlist is adopted, prepared, given cache use and set on the list adapter. An empty or missing
 * one is replaced by the screen's playlist, which is then prepared and given cache use. A
 * differing non-empty playlist is left alone. The menu is invalidated on every bind, and
 * disconnecting only clears the bound flag, so the audioService field keeps its old reference.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastServiceConnection2
implements ServiceConnection {
    final Podcast6532 podcast;

    PodcastServiceConnection2(Podcast6532 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.podcast.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        // The bound flag is set before the null check, so it is true even when getService returns
        // null.
        this.podcast.audioServiceBound = true;
        if (this.podcast.playlist != null && this.podcast.audioService != null) {
            Playlist playlist = this.podcast.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                if (this.podcast.playlist.matches(playlist)) {
                    this.podcast.playlist = playlist;
                    this.podcast.audioService.prepare();
                    AudioService audioService = this.podcast.audioService;
                    Podcast6532 podcast = this.podcast;
                    audioService.setUseCache(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
            } else {
                this.podcast.audioService.setPlaylist(this.podcast.playlist);
                this.podcast.audioService.prepare();
                AudioService audioService = this.podcast.audioService;
                Podcast6532 podcast = this.podcast;
                audioService.setUseCache(true);
            }
            // The refresh task starts whenever the screen has a playlist and a service, including
            // when the service's differing playlist was left in place.
            this.podcast.cacheLoadTask = new EpisodeRefreshTask(this.podcast);
            this.podcast.cacheLoadTask.execute();
        }
        this.podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.podcast.audioServiceBound = false;
    }
}
