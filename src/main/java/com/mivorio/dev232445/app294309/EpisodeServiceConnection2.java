/*
 * Connects an episode screen to the audio player service and reconciles playlists. If the screen
 * has a playlist, it is given to an empty player, replaced by the player's matching one, or given
 * to a player that is not preparing, playing or paused. If the screen has none, it may take the
 * player's. The options menu is then refreshed and the buffering indicator may be shown for a
 * paused item. On disconnect the flag and service field are cleared.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection2
        implements ServiceConnection {
    final Podcast6527_Episode episode;

    EpisodeServiceConnection2(Podcast6527_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.episode.audioService = ((AudioService) ((ServiceBinder) binder).getService());
        // A null service returns here with audioServiceBound left unchanged.
        if (this.episode.audioService == null) {
            return;
        }
        this.episode.audioServiceBound = true;
        this.episode.syncPlaybackUi();
        if (this.episode.playlist != null) {
            Playlist current = this.episode.audioService.getPlaylist();
            if ((current == null) || (current.size() == 0)) {
                this.episode.audioService.setPlaylist(this.episode.playlist);
                this.episode.audioService.prepare();
            } else if (this.episode.playlist.matches(current)) {
                // Taking the player's own instance means the getCurrentIndex and getCurrentItem
                // reads below see the player's position.
                this.episode.playlist = current;
            } else if ((current.getState() != PlaybackState.Preparing) && (current.getState() != PlaybackState.Playing)
                    && (current.getState() != PlaybackState.Paused)) {
                this.episode.audioService.setPlaylist(this.episode.playlist);
                this.episode.audioService.prepare();
            }
            this.episode.invalidateOptionsMenu();
            // The paused indicator starts only if the service is paused on this episode's index
            // and on the matching item.
            if ((this.episode.audioService != null) && (this.episode.playlist.getCurrentIndex() == this.episode.trackIndex)
                    && (this.episode.audioService.state == PlaybackState.Paused)) {
                AudioItem item = this.episode.playlist.getCurrentItem();
                if ((item != null) && (item.isSameAs(this.episode.audioService.getCurrentItem()))) {
                    this.episode.showBuffering();
                }
            }
        } else {
            // No playlist of our own: adopt the service's one if it belongs to this screen
            Playlist current = this.episode.audioService.getPlaylist();
            if ((current != null) && (current.size() > 0) && (this.episode.audioService.getStatus() == 2)) {
                String className = this.episode.getClass().getName();
                // A match is either an equal class name or a class name that contains the
                // playlist's id.
                if ((className.equals(current.getActivityClassName())) || (className.contains(current.getId()))) {
                    this.episode.playlist = current;
                    // Jumps the screen to the player's current index rather than to its own
                    // trackIndex.
                    this.episode.showTrack(this.episode.playlist.getCurrentIndex());
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.episode.audioServiceBound = false;
        this.episode.audioService = null;
    }
}
