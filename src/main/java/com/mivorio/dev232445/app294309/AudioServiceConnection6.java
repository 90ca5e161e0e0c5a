/*
 * Connects the episode screen to the audio player service and reconciles the two playlists. When
 * the screen has its own playlist, the player is given it unless the player already holds a
 * matching one, which the screen then adopts, or is busy with a different one. When the screen has
 * none, it may take over the player's playlist and load its current track. Disconnecting clears
 * the bound flag and the service reference.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection6 implements ServiceConnection {
    final Podcast6530_Episode episode;

    AudioServiceConnection6(Podcast6530_Episode podcast6530_Episode) {
        this.episode = podcast6530_Episode;
    }

    /**
     * The service comes through ServiceBinder. A null service leaves audioBound unchanged.
     */
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.episode.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        if (this.episode.audioService != null) {
            this.episode.audioBound = true;
            this.episode.refreshSeekBar();
            if (this.episode.playlist != null) {
                Playlist s = this.episode.audioService.getPlaylist();
                // A missing or empty player playlist is replaced by the screen's and prepared.
                if (s == null || s.size() == 0) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.prepare();
                } else if (this.episode.playlist.matches(s)) {
                    // Taking the player's instance makes the screen and the player share one
                    // playlist object.
                    this.episode.playlist = s;
                } else if (!(s.getState() == PlaybackState.Preparing || s.getState() == PlaybackState.Playing)) {
                    if (s.getState() != PlaybackState.Paused) {
                        this.episode.audioService.setPlaylist(this.episode.playlist);
                        this.episode.audioService.prepare();
                    }
                }
                this.episode.invalidateOptionsMenu();
                // If the playlist's current index is this screen's track, the player is paused,
                // and the player's current item is the same item, the progress indicator is
                // stopped.
                if (this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && this.episode.audioService.state == PlaybackState.Paused) {
                    AudioItem i = this.episode.playlist.getCurrentItem();
                    if (i != null && i.isSameAs(this.episode.audioService.getCurrentItem())) {
                        this.episode.stopProgressIndicator();
                    }
                }
            } else {
                Playlist s2 = this.episode.audioService.getPlaylist();
                // Without its own playlist, this screen adopts the player's only when status is 2
                // and the playlist's episode class name equals this class's name or the name contains
                // the playlist id. It then loads that playlist's current index.
                if (s2 != null && s2.size() > 0 && this.episode.audioService.getStatus() == 2) {
                    String name = this.episode.getClass().getName();
                    if (name.equals(s2.getActivityClassName()) || name.contains(s2.getId())) {
                        this.episode.playlist = s2;
                        this.episode.loadTrack(this.episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public void onServiceDisconnected(ComponentName componentName) {
        this.episode.audioBound = false;
        this.episode.audioService = null;
    }
}
