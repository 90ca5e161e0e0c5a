package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Receiver for broadcasts sent by AudioCacheService
 */
public class Podcast6520_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Registered in onStart and unregistered in onStop, so the episode's views and fields are live
     * whenever this runs.
     */
    final Podcast6520_Episode episode;

    public Podcast6520_Episode$AudioCacheServiceReceiver(Podcast6520_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
            // Only a load of the cache file this activity saves in onStop is relevant.
            if (filename != null && filename.equals("Podcast6520_cache.dat")) {
                // refresh information about current track
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                final String from = fromUri;
                if (from.equals(episode.getCurrentUri())) {
                    episode.updateMenuItems();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            // Broadcasts for any URI other than the shown track are ignored.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
                // AUTOPLAY is set for download-and-play requests. Playback then starts as soon as
                // the file is cached.
                final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY",
                        false);
                if (autoPlay) {
                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
                    episode.updateStatus(CacheState.PLAYING);
                    if (uri != null && episode.audioCache != null && episode.playlist != null) {
                        // -1 marks no bound service. In that case only the state is stored and the
                        // saved position is left as it is.
                        int seekPosition = -1;
                        if (episode.audioService != null) {
                            seekPosition = episode.audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            episode.audioCache.putItemWithState(uri, seekPosition, CacheState.PLAYING);
                        } else {
                            episode.audioCache.putState(uri, CacheState.PLAYING);
                        }
                    }
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE",
                            2);
                    episode.startAudioService(playIntent);
                } else {
                    episode.updateStatus(CacheState.DOWNLOADED);
                    if (uri != null && episode.audioCache != null && episode.playlist != null) {
                        int seekPosition = -1;
                        if (episode.audioService != null) {
                            seekPosition = episode.audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            episode.audioCache.putItemWithState(uri, seekPosition, CacheState.DOWNLOADED);
                        } else {
                            episode.audioCache.putState(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
            // only care if we're looking at the same URI
            final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.setStatusText(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    // The deleted label is left in place for 4500 ms before PlaybackStateSyncTask
                    // runs.
                    episode.handler.postDelayed(new PlaybackStateSyncTask(this),
                            4500L);
                }

                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    episode.updateStatus(CacheState.CANCELLED);
                    episode.updateMenuItems();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                final String errorMessage = intent
                        .getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.setStatusText("Error: " + errorMessage);
                } else {
                    episode.updateStatus(CacheState.ERROR);
                }
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
                final String statusString = intent
                        .getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException unless STATUS is exactly a
                    // CacheState constant name.
                    final CacheState state = CacheState.valueOf(statusString);
                    episode.updateStatus(state);
                    episode.updateMenuItems();
                }
            }
        }
    }
}
