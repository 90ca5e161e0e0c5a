/*
 * Binding callback for the playback service on the episode screen. On connect it stores the
 * service and updates the seek bar, then reconciles playlists. If the episode has a playlist, an
 * equal service playlist is adopted, while an empty service, or one that is not preparing, playing
 * or paused, gets the episode's playlist and is prepared. Without an episode playlist, it takes
 * over the service's playlist when the service reports status 2 and that playlist names this
 * activity class or its id appears in the class name, then loads that playlist's current track.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection3 implements ServiceConnection {
    final Podcast6528_Episode episode;

    EpisodeServiceConnection3(Podcast6528_Episode episode) {
        this.episode = episode;
    }

    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        // A null service returns before audioBound is set, so the flag stays false.
        if (episode.audioService == null) return;
        episode.audioBound = true;
        episode.updateSeekBar();
        if (episode.playlist != null) {
            Playlist servicePl = episode.audioService.getPlaylist();
            if (servicePl != null && servicePl.size() != 0) {
                if (episode.playlist.matches(servicePl)) {
                    episode.playlist = servicePl;
                } else {
                    PlaybackState state = servicePl.getState();
                    // A different playlist that is preparing, playing or paused is left alone, so
                    // that session continues untouched.
                    if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.prepare();
                    }
                }
            } else {
                episode.audioService.setPlaylist(episode.playlist);
                episode.audioService.prepare();
            }
            episode.invalidateOptionsMenu();
            // The spinner stops only when the service is paused on this episode's track; for
            // example, trackIndex 3 with current index 3 and the same item.
            if (episode.audioService != null
                    && episode.playlist.getCurrentIndex() == episode.trackIndex
                    && episode.audioService.state == PlaybackState.Paused) {
                AudioItem playlistItem = episode.playlist.getCurrentItem();
                if (playlistItem != null && playlistItem.isSameAs(episode.audioService.getCurrentItem())) {
                    episode.stopSpinner();
                }
            }
        } else {
            Playlist servicePl = episode.audioService.getPlaylist();
            if (servicePl != null && servicePl.size() > 0
                    && episode.audioService.getStatus() == 2) {
                String className = episode.getClass().getName();
                // Either an exact class-name match or the playlist id appearing anywhere within
                // the class name is enough.
                if (className.equals(servicePl.getActivityClassName()) || className.contains(servicePl.getId())) {
                    episode.playlist = servicePl;
                    episode.loadTrack(episode.playlist.getCurrentIndex());
                }
            }
        }
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        episode.audioBound = false;
        episode.audioService = null;
    }
}
