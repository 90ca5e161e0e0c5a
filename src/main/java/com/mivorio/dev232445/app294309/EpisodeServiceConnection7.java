/*
 * Binds the episode screen to the audio playback service and settles which playlist is used. With
 * a local playlist, it adopts the service's matching copy. It hands its own to an empty or idle
 * service and prepares it, and leaves a busy unrelated playlist alone. It then refreshes the
 * options menu, and starts the buffering animation when the shown track is the paused current
 * item. With no local playlist it may take over the service's playlist and show its current track.
 * On disconnect the service and the bound flag are cleared.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection7 implements ServiceConnection {
    final Podcast6539_Episode podcast6539_Episode;

    EpisodeServiceConnection7(final Podcast6539_Episode podcast6539_Episode) {
        this.podcast6539_Episode = podcast6539_Episode;
    }

    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.podcast6539_Episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        // audioBound is set only for a non-null service; a null result leaves the flag as it was.
        if (this.podcast6539_Episode.audioService != null) {
            this.podcast6539_Episode.audioBound = true;
            this.podcast6539_Episode.updateSeekBar();
            if (this.podcast6539_Episode.playlist != null) {
                final Playlist servicePlaylist = this.podcast6539_Episode.audioService.getPlaylist();
                // A missing or empty service playlist is replaced by the local one and prepared.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (this.podcast6539_Episode.playlist.matches(servicePlaylist)) {
                        // Matching playlists are swapped for the service's instance, so later
                        // index and state reads follow the player.
                        this.podcast6539_Episode.playlist = servicePlaylist;
                    } else if (servicePlaylist.getState() != PlaybackState.Preparing && servicePlaylist.getState() != PlaybackState.Playing && servicePlaylist.getState() != PlaybackState.Paused) {
                        this.podcast6539_Episode.audioService.setPlaylist(this.podcast6539_Episode.playlist);
                        this.podcast6539_Episode.audioService.prepare();
                    }
                } else {
                    this.podcast6539_Episode.audioService.setPlaylist(this.podcast6539_Episode.playlist);
                    this.podcast6539_Episode.audioService.prepare();
                }
                this.podcast6539_Episode.invalidateOptionsMenu();
                // All three must hold: the playlist's current index is the shown track, the
                // service is Paused, and the current items agree.
                if (this.podcast6539_Episode.audioService != null && this.podcast6539_Episode.playlist.getCurrentIndex() == this.podcast6539_Episode.trackIndex && this.podcast6539_Episode.audioService.state == PlaybackState.Paused) {
                    final AudioItem currentItem = this.podcast6539_Episode.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(this.podcast6539_Episode.audioService.getCurrentItem())) {
                        this.podcast6539_Episode.startBufferingAnimation();
                    }
                }
            } else {
                final Playlist servicePlaylist = this.podcast6539_Episode.audioService.getPlaylist();
                // With no local playlist, the service's is adopted only in playback mode 2 and
                // only when it belongs to this class, by episode class name or playlist id.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && this.podcast6539_Episode.audioService.getStatus() == 2) {
                    final String name = this.podcast6539_Episode.getClass().getName();
                    if (name.equals(servicePlaylist.getActivityClassName()) || name.contains(servicePlaylist.getId())) {
                        this.podcast6539_Episode.playlist = servicePlaylist;
                        // showTrack moves the screen to the adopted playlist's current index.
                        this.podcast6539_Episode.showTrack(this.podcast6539_Episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public final void onServiceDisconnected(final ComponentName componentName) {
        this.podcast6539_Episode.audioBound = false;
        this.podcast6539_Episode.audioService = null;
    }
}
