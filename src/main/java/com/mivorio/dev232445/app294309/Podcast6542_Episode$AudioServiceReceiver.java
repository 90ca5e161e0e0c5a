package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reacts to player-service broadcasts about state, position, track and errors.
 */
public class Podcast6542_Episode$AudioServiceReceiver extends BroadcastReceiver {
   public Podcast6542_Episode$AudioServiceReceiver(Podcast6542_Episode episode) {
      super();
      this.episode = episode;
   }

   final Podcast6542_Episode episode;

   @Override
   public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
         String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
         int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);

         AudioItem nowPlayingItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
         // Buttons and status follow a STATE_CHANGED only for player type 2, and only when its
         // item is the playlist's current item and that is the track shown. Any other state change
         // resets this screen to a stopped look.
         boolean updatePlayPause = playerType == 2 && episode.playlist != null && nowPlayingItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex && nowPlayingItem.isSameAs(episode.playlist.getCurrentItem());
         if (updatePlayPause) {
            // valueOf throws if STATE is missing or is not a PlaybackState name.
            PlaybackState newState = PlaybackState.valueOf(stateString);
            episode.updatePlayPauseButtons(newState == PlaybackState.Playing);
            if (newState == PlaybackState.Playing) {
               episode.updateSeekBar();
               episode.showTimeDisplay();
               episode.setStatus(episode.resolveStatus(episode.getCurrentFile(), CacheState.PLAYING));
            } else if (newState == PlaybackState.Paused) {
               episode.startProgressAnimation();
               episode.setStatus(CacheState.PAUSED);
            } else if (newState == PlaybackState.Stopped) {
               episode.resetSeekBar();
               episode.showTimeDisplay();
               episode.setStatus(episode.resolveStatus(episode.getCurrentFile(), CacheState.STOPPED));
            } else if (newState == PlaybackState.Preparing) {
               episode.showTimeDisplay();
               if (episode.playlist != null) {
                  AudioItem chkItem = episode.playlist.getItem(episode.trackIndex);
                  if (chkItem != null && chkItem.isRemote() && (episode.audioCacheService == null || !episode.audioCacheService.isCached(chkItem.getUri()))) {
                     episode.setStatusText(episode.getString(R.string.buffering));
                  }
               }
            }
            // The menu is refreshed only on entering Playing.
            if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
               episode.updateMenuItems();
            }
         } else {
            episode.resetSeekBar();
            episode.updatePlayPauseButtons(false);
            episode.showTimeDisplay();
         }
      } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
         String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
         if (episode.isCurrentFile(fileName)) {
            // The position is in milliseconds. It is also stored in the cache, so the progress
            // survives leaving this screen.
            int seek = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
            if (episode.getSeekBar() != null) {
               episode.seekBar.setProgress(seek);
               episode.setCurrentTimeText(FormatUtils.formatDurationMillis(seek));
            }
            if (episode.audioCacheService != null) {
               episode.audioCacheService.putInt(fileName, seek);
            }
         }
      } else // Handle text changed broadcasts
         if (!"com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Handle track changed broadcasts
            if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
               int newTrack = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
               // A change to the track already shown does not redraw the screen.
               if (newTrack != episode.trackIndex) {
                  episode.playTrack(newTrack);
               }
            } else // Handle error broadcasts
               if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
                  // The error label is shown only while the service is bound.
                  if (episode.audioService != null) {
                     episode.setStatus(CacheState.ERROR);
                  }
               }
         }
   }
}
