/*
 * Connects the episode screen to the audio service and reconciles playlists. If the screen has its
 * own playlist, it is pushed to the service when the service is empty or idle on another playlist,
 * or replaced by the service's copy when the two match. If the screen has none, it adopts the
 * service's non-empty playlist at status 2 when that playlist names this screen's class. On
 * disconnect the service reference and bound flag are cleared.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeAudioServiceConnection2 implements ServiceConnection {
    final Podcast6526_Episode episode;

    EpisodeAudioServiceConnection2(Podcast6526_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.audioService = (AudioService)((ServiceBinder)binder).getService();
        if(episode.audioService != null) {
            episode.audioServiceBound = true;
            episode.updateSeekBar();
            if(episode.playlist != null) {
                Playlist existingPlaylist = episode.audioService.getPlaylist();
                if(existingPlaylist == null || existingPlaylist.size() == 0) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                } else if(episode.playlist.matches(existingPlaylist)) {
                    episode.playlist = existingPlaylist;
                } else if(existingPlaylist.getState() != PlaybackState.Preparing && existingPlaylist.getState() != PlaybackState.Playing && existingPlaylist.getState() != PlaybackState.Paused) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                }
                episode.invalidateOptionsMenu();
                // Loading restarts only when the service is paused on exactly the track this
                // screen shows, checked by both index and item identity.
                if(episode.audioService != null && episode.playlist.getCurrentIndex() == episode.currentTrack && episode.audioService.state == PlaybackState.Paused) {
                    AudioItem item = episode.playlist.getCurrentItem();
                    if(item != null && item.isSameAs(episode.audioService.getCurrentItem()))
                        episode.startLoading();
                }
            } else {
                Playlist existingPlaylist = episode.audioService.getPlaylist();
                if(existingPlaylist != null && existingPlaylist.size() > 0 && episode.audioService.getStatus() == 2) {
                    String className = episode.getClass().getName();
                    if(className.equals(existingPlaylist.getActivityClassName()) || className.contains(existingPlaylist.getId())) {
                        episode.playlist = existingPlaylist;
                        episode.loadTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioServiceBound = false;
        episode.audioService = null;
    }
}
