package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Applies AudioCache broadcasts to the episode screen. Apart from LOADED, each one acts only when
 * its URL equals the URL of the track on screen.
 */
public class Podcast6533_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    final Podcast6533_Episode episode;

    public Podcast6533_Episode$AudioCacheServiceReceiver(Podcast6533_Episode podcastEpisode) {
        super();
        episode = podcastEpisode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
            // Only a load of this screen's cache file, the one onStop saves, refreshes the menu
            // items.
            if (fileName != null && fileName.equals("Podcast6533_cache.dat")) {
                episode.updateDownloadItems();
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (url.equals(episode.getCurrentItemId())) {
                    episode.updateDownloadItems();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (url.equals(episode.getCurrentItemId())) {
                    // The file is complete, so the download progress bar is hidden.
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateDownloadItems();
                    // AUTOPLAY echoes the flag of the download request; it defaults to false when
                    // absent.
                    boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                    if (playAfterDownload) {
                        Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
                        episode.setStatus(CacheState.PLAYING);
                        if (url != null && episode.cacheService != null && episode.playlist != null) {
                            // -1 means no audio service. Then only the state is written and any
                            // position saved earlier is kept.
                            int position = -1;
                            if (episode.audioService != null) {
                                position = episode.audioService.getPosition();
                            }
                            if (position != -1) {
                                episode.cacheService.putItemWithState(url, position, CacheState.PLAYING);
                            } else {
                                episode.cacheService.putState(url, CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
                        playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                        episode.startPlayback(playIntent);
                    } else {
                        episode.setStatus(CacheState.DOWNLOADED);
                        if (url != null && episode.cacheService != null && episode.playlist != null) {
                            int position = -1;
                            if (episode.audioService != null) {
                                position = episode.audioService.getPosition();
                            }
                            if (position != -1) {
                                episode.cacheService.putItemWithState(url, position, CacheState.DOWNLOADED);
                            } else {
                                episode.cacheService.putState(url, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (url.equals(episode.getCurrentItemId())) {
                    episode.setStatusMessage(context.getString(R.string.status_deleted));
                    if (episode.handler != null) {
                        // "Deleted" stays on the status line for 4500 ms (4.5 s) before a
                        // StateUpdateRunnable is run.
                        episode.handler.postDelayed(new StateUpdateRunnable(this), 4500);
                    }
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (url.equals(episode.getCurrentItemId())) {
                    episode.setStatus(CacheState.CANCELLED);
                    episode.updateDownloadItems();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (url.equals(episode.getCurrentItemId())) {
                    String errorString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                    if (errorString != null && errorString.length() > 0) {
                        episode.setStatusMessage("Error: " + errorString);
                    } else {
                        episode.setStatus(CacheState.ERROR);
                    }
                    episode.updateDownloadItems();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This broadcast carries the URL in the FILE extra, not FROM_URI.
            String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
            if (fileName != null && fileName.length() > 0) {
                if (fileName.equals(episode.getCurrentItemId())) {
                    String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
                    if (stateString != null) {
                        // valueOf throws for a name that is not a CacheState constant, so senders
                        // must use the exact enum names.
                        CacheState state = CacheState.valueOf(stateString);
                        episode.setStatus(state);
                        episode.updateDownloadItems();
                    }
                }
            }
        }
    }
}
