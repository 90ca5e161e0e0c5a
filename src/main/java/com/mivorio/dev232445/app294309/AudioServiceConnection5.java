/*
 * Reconciles the Podcast6525_Episode screen's playlist with the audio service when it binds. With
 * a local playlist, an empty service is loaded with it and prepared. A matching playlist replaces
 * the local reference with the service's instance. A different one is swapped in only when the
 * service's playlist is not preparing, playing or paused. The spinner then starts if the service
 * is paused on the shown track. Without a local playlist, the service's playlist is adopted when
 * the service status is 2 and the playlist names this screen, and its current track is loaded.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast6525_Episode screen to the audio service and reconciles its playlist with the
 * one the service holds.
 */
final class AudioServiceConnection5 implements ServiceConnection {

    final Podcast6525_Episode episode;

    AudioServiceConnection5(Podcast6525_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // Assigned before the null check, so a null service leaves audioService null and skips
        // everything below, including setting serviceBound.
        episode.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        if(episode.audioService != null)
        {
            episode.serviceBound = true;
            // The seek bar is refreshed right after binding, before any playlist is reconciled.
            episode.updateSeekBar();
            if(episode.playlist != null)
            {
                Playlist servicePlaylist = episode.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same playlist: both sides share the service's instance. A different one is
                    // replaced only when it is not preparing, playing or paused.
                    if(episode.playlist.matches(servicePlaylist))
                        episode.playlist = servicePlaylist;
                    else
                    if(servicePlaylist.getState() != PlaybackState.Preparing && servicePlaylist.getState() != PlaybackState.Playing && servicePlaylist.getState() != PlaybackState.Paused)
                    {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.prepare();
                    }
                } else
                {
                    // An absent or empty service playlist is replaced with no state check at all.
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.prepare();
                }
                // Rebuilt after reconciling, so the menu sees the playlist the screen ends up
                // with.
                episode.invalidateOptionsMenu();
                // The spinner runs while the service is paused on the shown track.
                if(episode.playlist.getCurrentIndex() == episode.currentTrack && episode.audioService.state == PlaybackState.Paused)
                {
                    // The item comparison is needed because the local playlist may not be the
                    // service's; a matching index in a different playlist would otherwise start
                    // the spinner.
                    AudioItem audioitem = episode.playlist.getCurrentItem();
                    if(audioitem != null && audioitem.isSameAs(episode.audioService.getCurrentItem()))
                        episode.startSpinner();
                }
            } else
            {
                // No playlist of its own: the service's playlist is taken when it belongs to this
                // screen.
                Playlist playlist = episode.audioService.getPlaylist();
                if(playlist != null && playlist.size() > 0 && episode.audioService.getStatus() == 2)
                {
                    String className = episode.getClass().getName();
                    // Example: a playlist whose activity class name equals this class's full name
                    // is taken; failing that, it is taken when its id occurs anywhere inside the
                    // class name.
                    if(className.equals(playlist.getActivityClassName()) || className.contains(playlist.getId()))
                    {
                        episode.playlist = playlist;
                        // Loads the playlist's current index, so the screen shows the track the
                        // service is on.
                        episode.loadTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        episode.serviceBound = false;
        // Both the flag and the reference are cleared, so null checks on audioService skip service
        // calls after a disconnect.
        episode.audioService = null;
    }
}
