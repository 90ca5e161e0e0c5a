/*
 * Binds the episode screen to the audio service. On connect it stores the service, marks it
 * connected, refreshes the seek bar and reconciles the screen's playlist with the service's. If
 * the screen has a playlist, an empty service takes it and an equal one replaces the screen's
 * copy. A different playlist is displaced only when it is not preparing, playing or paused. With
 * no screen playlist, the service's playlist is adopted when it belongs to this activity class;
 * disconnecting clears the service and the flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeAudioConnection implements ServiceConnection
{
    final Podcast6534_Episode episode;

    EpisodeAudioConnection(final Podcast6534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.episode.audioService = (AudioService)((ServiceBinder)binder).getService();
        if (this.episode.audioService != null) {
            this.episode.serviceConnected = true;
            this.episode.refreshSeekBar();
            if (this.episode.playlist != null) {
                final Playlist servicePlaylist = this.episode.audioService.getPlaylist();
                // A missing or empty service playlist is given this screen's playlist, which is
                // then prepared.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.prepare();
                }
                else if (this.episode.playlist.matches(servicePlaylist)) {
                    // The screen adopts the service's instance, so both refer to the same playlist
                    // object.
                    this.episode.playlist = servicePlaylist;
                }
                else if (servicePlaylist.getState() != PlaybackState.Preparing && servicePlaylist.getState() != PlaybackState.Playing && servicePlaylist.getState() != PlaybackState.Paused) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.prepare();
                }
                this.episode.invalidateOptionsMenu();
                // The loading indicator is stopped only when the service is paused on the same
                // item this screen shows at currentTrack.
                if (this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && this.episode.audioService.state == PlaybackState.Paused) {
                    final AudioItem item = this.episode.playlist.getCurrentItem();
                    if (item != null && item.isSameAs(this.episode.audioService.getCurrentItem())) {
                        this.episode.stopLoading();
                    }
                }
            }
            else {
                final Playlist servicePlaylist = this.episode.audioService.getPlaylist();
                // The service playlist is adopted only when it is non-empty, the status is 2, and
                // this class's name equals the stored activity name or contains the playlist id;
                // the track at its current index is then loaded.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && this.episode.audioService.getStatus() == 2) {
                    final String name = this.episode.getClass().getName();
                    if (name.equals(servicePlaylist.getActivityClassName()) || name.contains(servicePlaylist.getId())) {
                        this.episode.playlist = servicePlaylist;
                        this.episode.loadTrack(this.episode.playlist.getCurrentIndex());
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.episode.serviceConnected = false;
        this.episode.audioService = null;
    }
}
