/*
 * Binds an episode screen to the audio service and reconciles the two playlists when the
 * connection comes up. If the episode has a playlist, it either hands it to an empty service and
 * prepares it, adopts the service's matching copy, or replaces a different service playlist that
 * is idle. Without a playlist of its own, the episode adopts the service's playlist only under the
 * conditions checked further down. Disconnection clears both the service reference and the bound
 * flag, so other episode code must check audioService for null.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {

    final Podcast6520_Episode episode;

    AudioServiceConnection2(Podcast6520_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        episode.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        // If the binder yields no service, audioServiceBound stays false and no syncing happens.
        if (episode.audioService == null) return;

        episode.audioServiceBound = true;
        episode.syncSeekBar();

        if (episode.playlist != null) {
            Playlist playlist = episode.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                episode.audioService.setPlaylist(episode.playlist);
                episode.audioService.prepare();
            } else if (episode.playlist.matches(playlist)) {
                episode.playlist = playlist;
            } else {
                // The service holds a different playlist, and it is replaced only when it is not
                // preparing, playing or paused, so an active session is left running.
                PlaybackState state = playlist.getState();
                if (state != PlaybackState.Preparing &&
                        state != PlaybackState.Playing &&
                        state != PlaybackState.Paused) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                }
            }
            episode.invalidateOptionsMenu();
            
            if (episode.audioService != null) {
                // pauseProgressIndicator is called only when the service is paused on this
                // episode's track index and on the same item the playlist reports as current.
                if (episode.playlist.getCurrentIndex() == episode.trackIndex &&
                        episode.audioService.state == PlaybackState.Paused) {
                    AudioItem serviceItem = episode.playlist.getCurrentItem();
                    if (serviceItem != null && serviceItem.isSameAs(episode.audioService.getCurrentItem())) {
                        episode.pauseProgressIndicator();
                    }
                }
            }
            return;
        }

        // The episode adopts the service's playlist only when it is non-empty, status is 2, and
        // either its activity class name equals this class's name or this class name contains the
        // playlist id; the current track is then shown.
        Playlist playlist = episode.audioService.getPlaylist();
        if (playlist == null || playlist.size() <= 0) return;
        if (episode.audioService.getStatus() != 2) return;

        String className = episode.getClass().getName();
        if (className.equals(playlist.getActivityClassName())) {
            episode.playlist = playlist;
            episode.showTrack(episode.playlist.getCurrentIndex());
        } else if (className.contains(playlist.getId())) {
            episode.playlist = playlist;
            episode.showTrack(episode.playlist.getCurrentIndex());
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioServiceBound = false;
        episode.audioService = null;
    }
}
