/*
 * Service connection that attaches a Podcast6536_Episode to the AudioService and reconciles their
 * playlists. When the screen has its own playlist, an empty service gets it and is prepared. A
 * matching service playlist is adopted by the screen. A different one is replaced only if it isn't
 * preparing, playing or paused. The options menu is then refreshed, and showBuffering runs when
 * the service is paused on this track. When the screen has no playlist, it adopts a service
 * playlist in status 2 that names this activity and opens its current track. Disconnect clears
 * audioService and audioBound.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection6 implements ServiceConnection {
    final Podcast6536_Episode episode;

    EpisodeServiceConnection6(Podcast6536_Episode episode) {
        this.episode = episode;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        if (this.episode.audioService != null) {
            this.episode.audioBound = true;
            // The playback UI is refreshed before any reconciliation, so it reflects the service
            // as it was at bind time.
            this.episode.updatePlaybackUi();
            if (this.episode.playlist != null) {
                Playlist playlist = this.episode.audioService.getPlaylist();
                // A null playlist or one of size 0 counts as empty; the screen's playlist is
                // handed over and prepared.
                if (playlist == null || playlist.size() == 0) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.prepare();
                } else if (this.episode.playlist.matches(playlist)) {
                    // Taking the service's instance makes the screen and service share one object,
                    // so current index and state stay in step.
                    this.episode.playlist = playlist;
                } else {
                    PlaybackState playState = playlist.getState();
                    // Another playlist that is preparing, playing or paused is not replaced; only
                    // one in another state is.
                    if (playState != PlaybackState.Preparing && playState != PlaybackState.Playing && playState != PlaybackState.Paused) {
                        this.episode.audioService.setPlaylist(this.episode.playlist);
                        this.episode.audioService.prepare();
                    }
                }
                this.episode.invalidateOptionsMenu();
                // This is true only when the playlist's current index equals trackIndex and the
                // service is Paused. showBuffering then runs only if the service's current item is
                // that same item.
                boolean resumeCanceled = this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && this.episode.audioService.state == PlaybackState.Paused;
                if (resumeCanceled) {
                    AudioItem audioItem = this.episode.playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(this.episode.audioService.getCurrentItem())) {
                        this.episode.showBuffering();
                    }
                }
            } else {
                Playlist playlist = this.episode.audioService.getPlaylist();
                if (playlist != null && playlist.size() > 0 && this.episode.audioService.getStatus() == 2) {
                    String clsName = this.episode.getClass().getName();
                    // The service playlist is claimed if its recorded activity class equals this
                    // class name, or if the class name contains its id.
                    if (clsName.equals(playlist.getActivityClassName()) || clsName.contains(playlist.getId())) {
                        this.episode.playlist = playlist;
                        Podcast6536_Episode.openTrack(this.episode, this.episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.episode.audioBound = false;
        this.episode.audioService = null;
    }
}
