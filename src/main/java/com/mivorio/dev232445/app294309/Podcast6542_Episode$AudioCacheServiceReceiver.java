package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Reacts to cache-service broadcasts. Every branch except LOADED acts only when the broadcast's
 * URI is the episode currently shown.
 */
public class Podcast6542_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
   public Podcast6542_Episode$AudioCacheServiceReceiver(Podcast6542_Episode episode) {
      super();
      this.episode = episode;
   }

   final Podcast6542_Episode episode;

   @Override
   public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
         String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
         // Only a load of this screen's cache file, the name saved in onStop, refreshes the
         // controls.
         if (fileName != null && fileName.equals("Podcast6542_cache.dat")) {
            episode.updateControls();
         }
      } else // Handle downloading broadcasts
         if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
               episode.updateControls();
            }
         } else // Handle downloaded broadcasts
            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
               if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                  // The progress bar is looked up lazily and hidden once the file is in the cache.
                  if (episode.downloadProgress == null) {
                     episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                  }
                  if (episode.downloadProgress != null) {
                     episode.downloadProgress.setVisibility(View.GONE);
                  }
                  episode.updateControls();
                  boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                  // With autoplay, the PLAYING state is stored before PLAY is sent, so status
                  // lookups already match.
                  if (autoPlay) {
                     Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
                     episode.setStatus(CacheState.PLAYING);
                     if (episode.playlist != null && episode.audioCacheService != null) {
                        // -1 means no audio service is bound. In that case only the state is
                        // stored, not a position.
                        int seek = episode.audioService != null ? episode.audioService.getPosition() : -1;
                        if (seek != -1) {
                           episode.audioCacheService.putItemWithState(fromUri, seek, CacheState.PLAYING);
                        } else {
                           episode.audioCacheService.putState(fromUri, CacheState.PLAYING);
                        }
                     }
                     playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
                     playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                     episode.startPlaybackService(playIntent);
                  } else {
                     episode.setStatus(CacheState.DOWNLOADED);
                     if (episode.playlist != null && episode.audioCacheService != null) {
                        int seek = episode.audioService != null ? episode.audioService.getPosition() : -1;
                        if (seek != -1) {
                           episode.audioCacheService.putItemWithState(fromUri, seek, CacheState.DOWNLOADED);
                        } else {
                           episode.audioCacheService.putState(fromUri, CacheState.DOWNLOADED);
                        }
                     }
                  }
               }
            } else {
               // Handle deleted broadcasts
               if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
                  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                     episode.setStatusText(context.getString(R.string.status_deleted));
                     if (episode.mainHandler != null) {
                        // The "deleted" text stays up for 4500 ms, 4.5 seconds, before
                        // DeletedStatusReset runs.
                        episode.mainHandler.postDelayed(new DeletedStatusReset(this), 4500L);
                     }
                     Toast toast = Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                     toast.show();
                  }
               } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
                  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {

                     episode.setStatus(CacheState.CANCELLED);
                     episode.updateControls();
                  }
               } else {

                  if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
                     String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                     if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                        // A non-empty message from the service is shown as given. Otherwise the
                        // generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                           episode.setStatusText("Error: " + errorMessage);
                        } else {
                           episode.setStatus(CacheState.ERROR);
                        }
                        episode.updateControls();
                     }
                  } else // Handle audio cache service broadcast
                     if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                        // STATUS_CHANGE carries the file under FILE rather than FROM_URI.
                        String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
                        if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())) {
                           String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
                           if (status != null) {
                              // valueOf throws IllegalArgumentException if STATUS is not a
                              // CacheState name.
                              CacheState state = CacheState.valueOf(status);
                              episode.setStatus(state);
                              episode.updateControls();
                           }
                        }
                     }
               }
            }
   }
}
