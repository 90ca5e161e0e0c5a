/*
 * Connects the episode screen to the audio playback service. When the binder arrives it stores the
 * service, refreshes the playback views, and then does one of two things: if the screen has a
 * playlist it reconciles it with the one the service holds, and if not it may adopt the service's
 * playlist. On disconnect it clears the bound flag and the service reference, so other code must
 * null-check audioService before using it.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioConnection implements ServiceConnection {

    final Podcast6532_Episode episode;

    AudioConnection(Podcast6532_Episode component) {
        episode = component;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        episode.audioService = (AudioService) ((ServiceBinder) service).getService();
        if (episode.audioService != null) {
            episode.audioServiceBound = true;
            episode.refreshPlaybackViews();
            if (episode.playlist != null) {
                Playlist playlist = episode.audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0)) {
                    // A matching playlist is replaced by the service's own instance, so the screen
                    // and the service share one object afterwards.
                    if (episode.playlist.matches(playlist)) {
                        episode.playlist = playlist;
                    } else {
                        PlaybackState audioState = playlist.getState();
                        // A different playlist that is preparing, playing or paused is left
                        // running; only an idle one is swapped for the screen's playlist and
                        // prepared.
                        boolean continuePlayback = (audioState == PlaybackState.Preparing)
                                            || (audioState == PlaybackState.Playing)
                                            || (audioState == PlaybackState.Paused);
                        if (!continuePlayback) {
                            episode.audioService.setPlaylist(episode.playlist);
                            episode.audioService.prepare();
                        }
                    }
                } else {
                    // With no playlist or an empty one in the service, the screen's playlist is
                    // installed and prepared.
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                }
                episode.invalidateOptionsMenu();
                // Buffering is shown only when the service is paused on the very item this screen
                // has selected at currentTrack.
                if ((episode.audioService != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack)) {
                    if (episode.audioService.state == PlaybackState.Paused) {
                        AudioItem item = episode.playlist.getCurrentItem();
                        if ((item != null) && (item.isSameAs(episode.audioService.getCurrentItem()))) {
                            episode.showBuffering();
                        }
                    }
                }
            } else {
                Playlist playlist = episode.audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() > 0)) {
                    int status = episode.audioService.getStatus();
                    // The service's playlist is adopted only when getStatus returns 2 and this
                    // class's name either equals the stored activity class name or contains the
                    // playlist id; its current index is then loaded.
                    if (status == 2) {
                        String className = episode.getClass().getName();
                        String classFull = playlist.getActivityClassName();
                        String classBase = playlist.getId();
                        if ((className.equals(classFull)) || (className.contains(classBase))) {
                            episode.playlist = playlist;
                            episode.loadTrack(episode.playlist.getCurrentIndex());
                        }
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
