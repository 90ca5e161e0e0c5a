/*
 * Connects a Podcast6522_Episode screen to the audio playback service and brings the two playlists
 * into line. Once the service arrives it is stored, audioServiceBound is set and syncPlayerState
 * runs. A screen with its own playlist either takes the service's matching instance or installs
 * and prepares its own when the service's playlist is empty or idle. A screen without a playlist
 * borrows the service's playlist when it is tied to this activity, and shows its current track.
 * Disconnecting clears the flag and the reference.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeAudioServiceConnection implements ServiceConnection {
    final Podcast6522_Episode episode;

    EpisodeAudioServiceConnection(Podcast6522_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // A binder that is not a ServiceBinder, or a service that is not an AudioService, fails
        // here with ClassCastException.
        EpisodeAudioServiceConnection.this.episode.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        if(EpisodeAudioServiceConnection.this.episode.audioService != null)
        {
            EpisodeAudioServiceConnection.this.episode.audioServiceBound = true;
            EpisodeAudioServiceConnection.this.episode.syncPlayerState();
            if(EpisodeAudioServiceConnection.this.episode.playlist != null)
            {
                Playlist servicePlaylist = EpisodeAudioServiceConnection.this.episode.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // After a match both sides share the service's playlist object, so index and
                    // state changes the service makes are seen here.
                    if(EpisodeAudioServiceConnection.this.episode.playlist.matches(servicePlaylist))
                        EpisodeAudioServiceConnection.this.episode.playlist = servicePlaylist;
                    else
                    if(servicePlaylist.getState() != PlaybackState.Preparing && servicePlaylist.getState() != PlaybackState.Playing && servicePlaylist.getState() != PlaybackState.Paused)
                    {
                        // A mismatched service playlist is replaced only when its state is none of
                        // Preparing, Playing and Paused, so an active session keeps running.
                        EpisodeAudioServiceConnection.this.episode.audioService.setPlaylist(EpisodeAudioServiceConnection.this.episode.playlist);
                        EpisodeAudioServiceConnection.this.episode.audioService.prepare();
                    }
                } else
                {
                    // With a null or empty service playlist nothing can be overwritten, so this
                    // screen's playlist is always installed.
                    EpisodeAudioServiceConnection.this.episode.audioService.setPlaylist(EpisodeAudioServiceConnection.this.episode.playlist);
                    EpisodeAudioServiceConnection.this.episode.audioService.prepare();
                }
                EpisodeAudioServiceConnection.this.episode.invalidateOptionsMenu();
                // pauseProgressTimer runs only when the service is paused on this screen's
                // trackIndex and both sides report the same current item.
                if(EpisodeAudioServiceConnection.this.episode.audioService != null && EpisodeAudioServiceConnection.this.episode.playlist.getCurrentIndex() == EpisodeAudioServiceConnection.this.episode.trackIndex && EpisodeAudioServiceConnection.this.episode.audioService.state == PlaybackState.Paused)
                {
                    AudioItem audioitem = EpisodeAudioServiceConnection.this.episode.playlist.getCurrentItem();
                    if(audioitem != null && audioitem.isSameAs(EpisodeAudioServiceConnection.this.episode.audioService.getCurrentItem()))
                        EpisodeAudioServiceConnection.this.episode.pauseProgressTimer();
                }
            } else
            {
                Playlist playlist = EpisodeAudioServiceConnection.this.episode.audioService.getPlaylist();
                // Adoption requires a non-empty playlist and getStatus() == 2. The playlist must
                // also name this class, or its id must appear in the class name.
                if(playlist != null && playlist.size() > 0 && EpisodeAudioServiceConnection.this.episode.audioService.getStatus() == 2)
                {
                    String className = EpisodeAudioServiceConnection.this.episode.getClass().getName();
                    if(className.equals(playlist.getActivityClassName()) || className.contains(playlist.getId()))
                    {
                        EpisodeAudioServiceConnection.this.episode.playlist = playlist;
                        Podcast6522_Episode.showTrack(EpisodeAudioServiceConnection.this.episode, EpisodeAudioServiceConnection.this.episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        EpisodeAudioServiceConnection.this.episode.audioServiceBound = false;
        EpisodeAudioServiceConnection.this.episode.audioService = null;
    }
}
