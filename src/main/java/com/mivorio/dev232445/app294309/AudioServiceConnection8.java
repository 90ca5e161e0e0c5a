/*
 * Connects a podcast episode screen to the audio service and reconciles their playlists when the
 * binder arrives. On connect it stores the service, marks the episode bound and syncs the playback
 * controls. Then it either pushes the episode's own playlist to the service or adopts the
 * service's playlist, depending on what each side holds. On disconnect the bound flag and service
 * reference are cleared, so episode code must check audioService for null before use.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection8 implements ServiceConnection {
   final Podcast6541_Episode episode;

   AudioServiceConnection8(Podcast6541_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The binder is cast to ServiceBinder and its service to AudioService; any other binder type
      // throws ClassCastException here.
      this.episode.audioService = (AudioService)((ServiceBinder)serviceBinder).getService();
      if (this.episode.audioService != null) {
         this.episode.audioBound = true;
         this.episode.syncPlaybackUi();
         if (this.episode.playlist != null) {
            Playlist newPlaylist = this.episode.audioService.getPlaylist();
            // An empty or absent service playlist means nothing is loaded, so the episode's
            // playlist is installed and prepared with no further checks.
            if (newPlaylist != null && newPlaylist.size() != 0) {
               // When both describe the same playlist, the service's instance replaces the local
               // one, so the screen reads the service's current index and state.
               if (this.episode.playlist.matches(newPlaylist)) {
                  this.episode.playlist = newPlaylist;
               } else {
                  PlaybackState stateCheck = newPlaylist.getState();
                  // A different playlist that is preparing, playing or paused is left in place, so
                  // opening this screen doesn't interrupt that playback.
                  if (stateCheck != PlaybackState.Preparing && stateCheck != PlaybackState.Playing && stateCheck != PlaybackState.Paused) {
                     this.episode.audioService.setPlaylist(this.episode.playlist);
                     this.episode.audioService.prepare();
                  }
               }
            } else {
               this.episode.audioService.setPlaylist(this.episode.playlist);
               this.episode.audioService.prepare();
            }

            this.episode.invalidateOptionsMenu();
            AudioItem servicePlayingItem;
            // The spinner starts only when the service is paused on the exact track shown, e.g.
            // currentTrack 3, playlist index 3 and a matching service item.
            if (this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && this.episode.audioService.state == PlaybackState.Paused) {
               servicePlayingItem = this.episode.playlist.getCurrentItem();
               if (servicePlayingItem != null && servicePlayingItem.isSameAs(this.episode.audioService.getCurrentItem())) {
                  this.episode.startSpinner();
               }
            }
         } else {
            // With no playlist of its own, the episode takes the service's only when it is
            // non-empty, the player state is 2 and the playlist is this screen's.
            Playlist servicePlaylist = this.episode.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && this.episode.audioService.getStatus() == 2) {
               String episodeClassName = this.episode.getClass().getName();
               // The playlist matches either by its episode class name or when its id occurs within
               // the class name.
               if (episodeClassName.equals(servicePlaylist.getActivityClassName()) || episodeClassName.contains(servicePlaylist.getId())) {
                  this.episode.playlist = servicePlaylist;
                  this.episode.showTrack(this.episode.playlist.getCurrentIndex());
               }
            }
         }
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      // The runnables and listeners for this screen test audioService for null, which is what
      // keeps them idle after this.
      this.episode.audioBound = false;
      this.episode.audioService = null;
   }
}
