/*
 * Binds a Podcast6524 episode screen to the audio playback service and reconciles the screen's
 * playlist with the service's playlist. On connect it stores the service on the episode, marks it
 * bound and refreshes the seek bar. If the episode has a playlist, it installs that playlist,
 * adopts the service's matching one, or leaves a busy service alone. If the episode has no
 * playlist, it resumes the service's playlist when that playlist belongs to this screen.
 * Disconnect clears both the bound flag and the service reference, which other episode code checks
 * before use.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
    final Podcast6524_Episode episode;

    AudioServiceConnection3(Podcast6524_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
        if(episode.audioService != null) {
            episode.audioBound = true;
            episode.updateSeekBar();
            // The episode's own playlist takes over an empty service and shares a matching one. It
            // replaces a different playlist only when that playlist is not preparing, playing or
            // paused.
            if(episode.playlist != null) {
                Playlist currentPlaylist = episode.audioService.getPlaylist();
                if((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                }
                else if(episode.playlist.matches(currentPlaylist)) {
                    episode.playlist = currentPlaylist;
                }
                else if((currentPlaylist.getState() != PlaybackState.Preparing) && (currentPlaylist.getState() != PlaybackState.Playing) && (currentPlaylist.getState() != PlaybackState.Paused)) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                }

                episode.invalidateOptionsMenu();
                // The spinner starts only when the episode's selected track is also the service's
                // current item and the service is paused.
                if((episode.audioService != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack) && (episode.audioService.state == PlaybackState.Paused)) {
                    AudioItem item = episode.playlist.getCurrentItem();
                    if((item != null) && (item.isSameAs(episode.audioService.getCurrentItem()))) {
                        episode.startSpinner();
                    }
                }
            }
            else {
                Playlist currentPlaylist2 = episode.audioService.getPlaylist();
                if((currentPlaylist2 != null) && (currentPlaylist2.size() > 0)) {
                    if(episode.audioService.getStatus() == 2) {
                        String className = episode.getClass().getName();
                        // The service playlist counts as this screen's when it names this class or
                        // when its id appears in the class name. Only then, and only with service
                        // status 2, is it adopted and its current track played.
                        if((className.equals(currentPlaylist2.getActivityClassName())) || (className.contains(currentPlaylist2.getId()))) {
                            episode.playlist = currentPlaylist2;
                            episode.playTrack(episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioBound = false;
        episode.audioService = null;
    }
}
