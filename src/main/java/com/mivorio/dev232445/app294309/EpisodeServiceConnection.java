/*
 * Binds a Podcast6521_Episode screen to the audio service. With its own playlist, the episode
 * hands it to an empty or idle service, or adopts a matching one already loaded, and it starts the
 * progress timer when the service is paused on this episode's track. Without a playlist, it takes
 * over the service's playlist when that playlist names this activity, then shows its current
 * track. Disconnect clears the bound flag and the service.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection implements ServiceConnection {
    final Podcast6521_Episode episode;

    EpisodeServiceConnection(final Podcast6521_Episode value) {
        this.episode = value;
    }

    public final void onServiceConnected(final ComponentName componentName,
        final IBinder serviceBinder) {
        this.episode.audioService = (AudioService) ((ServiceBinder) serviceBinder)
            .getService();
        if (this.episode.audioService != null) {
            this.episode.audioBound = true;
            this.episode.updateProgressDisplay();
            if (this.episode.playlist != null) {
                Playlist playlist = this.episode.audioService.getPlaylist();
                // A missing or empty service playlist is replaced by the episode's playlist and
                // prepared.
                if (playlist == null || playlist.size() == 0) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.prepare();
                } else if (this.episode.playlist.matches(playlist)) {
                    this.episode.playlist = playlist;
                } else if (playlist.getState() != PlaybackState.Preparing
                    && playlist.getState() != PlaybackState.Playing
                    && playlist.getState() != PlaybackState.Paused) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.prepare();
                }
                this.episode.invalidateOptionsMenu();
                // This reads the episode's playlist after any adoption above, so the index
                // compared is the shared one.
                if (this.episode.audioService != null
                    && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex) {
                    if (this.episode.audioService.state == PlaybackState.Paused) {
                        AudioItem track = this.episode.playlist.getCurrentItem();
                        if (track != null
                            && track.isSameAs(this.episode.audioService.getCurrentItem())) {
                            this.episode.startProgressTimer();
                        }
                    }
                }
            } else {
                Playlist playlist = this.episode.audioService.getPlaylist();
                if (playlist != null && playlist.size() > 0
                    && this.episode.audioService.getStatus() == 2) {
                    String className = this.episode.getClass().getName();
                    // The playlist is taken over if it records this activity's class name, or if
                    // this class name contains the playlist's id.
                    if (className.equals(playlist.getActivityClassName())
                        || className.contains(playlist.getId())) {
                        this.episode.playlist = playlist;
                        this.episode.showTrack(
                            this.episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public final void onServiceDisconnected(final ComponentName componentName) {
        this.episode.audioBound = false;
        this.episode.audioService = null;
    }
}
