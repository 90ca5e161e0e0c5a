/*
 * Binds the audio service to the episode screen and reconciles their playlists. When the screen
 * has a playlist, it adopts an equal one from the service or hands over its own and prepares it,
 * unless the service's differing playlist is preparing, playing or paused. It then refreshes the
 * menu and stops the buffering animation if the service is paused on this item. Without a
 * playlist, the screen may take the service's playlist and show its current track. Disconnecting
 * clears the reference and the bound flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection4
implements ServiceConnection {
    final Podcast6531_Episode episode;

    EpisodeServiceConnection4(Podcast6531_Episode podcast6531_Episode) {
        this.episode = podcast6531_Episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.episode.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        if (this.episode.audioService != null) {
            this.episode.audioServiceBound = true;
            // The seek bar is synced before the playlists are reconciled.
            this.episode.syncSeekBar();
            if (this.episode.playlist != null) {
                Playlist playlist = this.episode.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (this.episode.playlist.matches(playlist)) {
                        // After this the screen and the service hold the same Playlist object, so
                        // later reads see the service's current index and state.
                        this.episode.playlist = playlist;
                    } else if (playlist.getState() != PlaybackState.Preparing && playlist.getState() != PlaybackState.Playing && playlist.getState() != PlaybackState.Paused) {
                        this.episode.audioService.setPlaylist(this.episode.playlist);
                        this.episode.audioService.prepare();
                    }
                } else {
                    // An empty or null service playlist is replaced by the screen's, then
                    // prepared.
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.prepare();
                }
                this.episode.invalidateOptionsMenu();
                // Stops the buffering animation only when the screen's playlist is at this
                // trackIndex, the service state is Paused and its current item is the same one.
                if (this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && this.episode.audioService.state == PlaybackState.Paused) {
                    AudioItem audioItem = this.episode.playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(this.episode.audioService.getCurrentItem())) {
                        this.episode.stopBufferingAnimation();
                    }
                }
            } else {
                Playlist playlist = this.episode.audioService.getPlaylist();
                // Without its own playlist, the screen adopts the service's only at status 2 and
                // when its class name equals the playlist's episode class or contains its id.
                if (playlist != null && playlist.size() > 0 && this.episode.audioService.getStatus() == 2) {
                    String className = this.episode.getClass().getName();
                    if (!className.equals(playlist.getActivityClassName()) && !className.contains(playlist.getId())) {
                        return;
                    }
                    this.episode.playlist = playlist;
                    // Shows the track at the adopted playlist's current index.
                    this.episode.showTrack(this.episode.playlist.getCurrentIndex());
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.episode.audioServiceBound = false;
        this.episode.audioService = null;
    }
}
