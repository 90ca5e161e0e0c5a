/*
 * Binds a Podcast6523_Episode screen to the audio playback service and reconciles their playlists
 * when the connection comes up. On connect it stores the service, marks it bound and refreshes the
 * seek bar. If the screen has its own playlist, it adopts the service's matching playlist or hands
 * its own to an idle service, then refreshes the options menu and may start the timer. If the
 * screen has no playlist, it takes the service's playlist when that playlist names this activity.
 * On disconnect it clears both the bound flag and audioService, so later callers must null-check
 * the service.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Episode6523AudioServiceConnection implements ServiceConnection {

    final Podcast6523_Episode episode;

    Episode6523AudioServiceConnection(Podcast6523_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder whose service is an AudioService; any other type
        // throws ClassCastException here.
        Episode6523AudioServiceConnection.this.episode.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        if(Episode6523AudioServiceConnection.this.episode.audioService != null)
        {
            Episode6523AudioServiceConnection.this.episode.serviceBound = true;
            Episode6523AudioServiceConnection.this.episode.updateSeekBar();
            if(Episode6523AudioServiceConnection.this.episode.playlist != null)
            {
                Playlist servicePlaylist = Episode6523AudioServiceConnection.this.episode.audioService.getPlaylist();
                // A missing or empty service playlist means nothing is queued, so the else branch
                // pushes and prepares this screen's playlist unconditionally.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // On a match the service's instance replaces the local one, so both sides hold
                    // the same object and see the same current index and state.
                    if(Episode6523AudioServiceConnection.this.episode.playlist.matches(servicePlaylist))
                        Episode6523AudioServiceConnection.this.episode.playlist = servicePlaylist;
                    else
                    if(servicePlaylist.getState() != PlaybackState.Preparing && servicePlaylist.getState() != PlaybackState.Playing && servicePlaylist.getState() != PlaybackState.Paused)
                    {
                        // A different playlist that is Preparing, Playing or Paused is left alone
                        // so the service keeps that session. Only an idle one is replaced and
                        // prepared.
                        Episode6523AudioServiceConnection.this.episode.audioService.setPlaylist(Episode6523AudioServiceConnection.this.episode.playlist);
                        Episode6523AudioServiceConnection.this.episode.audioService.prepare();
                    }
                } else
                {
                    Episode6523AudioServiceConnection.this.episode.audioService.setPlaylist(Episode6523AudioServiceConnection.this.episode.playlist);
                    Episode6523AudioServiceConnection.this.episode.audioService.prepare();
                }
                Episode6523AudioServiceConnection.this.episode.invalidateOptionsMenu();
                // The timer starts only when the service is paused on this screen's track: the
                // playlist index must equal currentTrack and both sides must report the same
                // current item.
                if(Episode6523AudioServiceConnection.this.episode.audioService != null && Episode6523AudioServiceConnection.this.episode.playlist.getCurrentIndex() == Episode6523AudioServiceConnection.this.episode.currentTrack && Episode6523AudioServiceConnection.this.episode.audioService.state == PlaybackState.Paused)
                {
                    AudioItem audioitem = Episode6523AudioServiceConnection.this.episode.playlist.getCurrentItem();
                    if(audioitem != null && audioitem.isSameAs(Episode6523AudioServiceConnection.this.episode.audioService.getCurrentItem()))
                        Episode6523AudioServiceConnection.this.episode.startTimer();
                }
            } else
            {
                Playlist playlist = Episode6523AudioServiceConnection.this.episode.audioService.getPlaylist();
                // Without a local playlist, the service's playlist is adopted only if it is
                // non-empty and getStatus() returns 2. This class's name must also equal the
                // playlist's recorded activity name or contain its id.
                if(playlist != null && playlist.size() > 0 && Episode6523AudioServiceConnection.this.episode.audioService.getStatus() == 2)
                {
                    String className = Episode6523AudioServiceConnection.this.episode.getClass().getName();
                    if(className.equals(playlist.getActivityClassName()) || className.contains(playlist.getId()))
                    {
                        Episode6523AudioServiceConnection.this.episode.playlist = playlist;
                        Podcast6523_Episode.showTrack(Episode6523AudioServiceConnection.this.episode, Episode6523AudioServiceConnection.this.episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        Episode6523AudioServiceConnection.this.episode.serviceBound = false;
        Episode6523AudioServiceConnection.this.episode.audioService = null;
    }
}
