/*
 * Runs when the Podcast6542_Episode screen binds to the audio service. It stores the service,
 * marks the screen bound, refreshes the seek bar and then reconciles playlists. A local playlist
 * is pushed to an empty or idle service, or is replaced by the service's instance when they match.
 * Without a local playlist, the service's playlist is adopted when it belongs to this screen. With
 * a local playlist, the options menu is rebuilt and the progress animation resumes when the
 * service is paused on this screen's track.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and brings this screen's playlist in line with the service's.
 */
final class Episode6542AudioServiceConnection implements ServiceConnection {
    final Podcast6542_Episode episode;

    Episode6542AudioServiceConnection(Podcast6542_Episode activity) {
        episode = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder)service;
        // The cast assumes the binder is a ServiceBinder wrapping an AudioService; a different
        // binder throws ClassCastException.
        episode.audioService = (AudioService)binder.getService();
        if(episode.audioService != null) {
            episode.serviceBound = true;
            // Updated before reconciling, from whatever the service holds at that moment.
            episode.updateSeekBar();
            if(episode.playlist != null) {
                Playlist servicePlaylist = episode.audioService.getPlaylist();
                // An empty service takes the local playlist and starts playing at once.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist loaded in audio service, use local copy
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                } else {
                    if(episode.playlist.matches(servicePlaylist)) {
                        // A matching playlist uses the service's instance, so both sides share one
                        // state.
                        episode.playlist = servicePlaylist;
                    } else {
                        // This state comes from the service's playlist, while the animation check
                        // below reads audioService.state instead.
                        PlaybackState audioServiceState = servicePlaylist.getState();
                        // A different playlist replaces the service's only when it is not
                        // preparing, playing or paused.
                        if(audioServiceState != PlaybackState.Preparing && audioServiceState != PlaybackState.Playing && audioServiceState != PlaybackState.Paused) {
                            // Restart service with local playlist
                            episode.audioService.setPlaylist(episode.playlist);
                            // Example: if the service's playlist is Playing, nothing changes here,
                            // and the screen keeps its own playlist while the service plays
                            // another.
                            episode.audioService.prepare();
                        }
                    }
                }
                // Menu items depend on the service state, so they are rebuilt after binding.
                episode.invalidateOptionsMenu();
                if(episode.audioService != null) {
                    // Starts the progress animation only if this track is current and paused in
                    // the service.
                    if(episode.playlist.getCurrentIndex() == episode.trackIndex && episode.audioService.state == PlaybackState.Paused) {
                        // The item comparison is needed because the local playlist may still
                        // differ from the service's; an equal index alone would not prove it is
                        // the same track.
                        AudioItem playlistItem = episode.playlist.getCurrentItem();
                        if(playlistItem != null && playlistItem.isSameAs(episode.audioService.getCurrentItem())) {
                            episode.startProgressAnimation();
                        }
                    }
                }
            } else {
                // Activity wasn't given a playlist, check if audio service has one
                Playlist servicePlaylist = episode.audioService.getPlaylist();
                // Without a local playlist, the service's one is adopted only when non-empty and
                // in service state 2.
                if(servicePlaylist != null && servicePlaylist.size() > 0 && episode.audioService.getStatus() == 2) {
                    // The full class name, including the package, is what gets compared with the
                    // playlist's stored activity class name and searched for its id.
                    String thisClass = episode.getClass().getName();
                    // Adopted only if it belongs to this screen: exact class name, or the name
                    // contains its id.
                    if(thisClass.equals(servicePlaylist.getActivityClassName()) || thisClass.contains(servicePlaylist.getId())) {
                        episode.playlist = servicePlaylist;
                        // Restore current track
                        episode.playTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Nulling the reference makes every handler skip calls to the service.
        episode.serviceBound = false;
        episode.audioService = null;
    }
}
