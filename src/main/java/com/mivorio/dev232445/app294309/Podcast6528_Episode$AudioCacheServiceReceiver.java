package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Updates the episode screen from cache broadcasts. Apart from LOADED, each action acts only when
 * its URI or file equals the shown file.
 */
public class Podcast6528_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast6528_Episode episode;

    public Podcast6528_Episode$AudioCacheServiceReceiver(Podcast6528_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the load of this screen's own cache file refreshes the menus.
        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
            if (filename != null && filename.equals("Podcast6528_cache.dat")) {
                this.episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                this.episode.updateMenuItems();
            }
        } else if (!"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    this.episode.showStatusText(context.getString(R.string.status_deleted));
                    if (this.episode.handler != null) {
                        // The deleted status is shown first; EpisodeStateSyncTask runs 4500 ms
                        // later on the activity's handler.
                        this.episode.handler.postDelayed(new EpisodeStateSyncTask(this), 4500);
                    }
                    Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), 1).show();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    this.episode.showCacheState(CacheState.CANCELLED);
                    this.episode.updateMenuItems();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                    if (message == null || message.length() <= 0) {
                        this.episode.showCacheState(CacheState.ERROR);
                    } else {
                        this.episode.showStatusText("Error: " + message);
                    }
                    this.episode.updateMenuItems();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException if the status is not a
                        // CacheState name.
                        this.episode.showCacheState(CacheState.valueOf(status));
                        this.episode.updateMenuItems();
                    }
                }
            }
        } else {
            // Downloaded or already cached: hide the progress bar, then play or mark as downloaded.
            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateMenuItems();
                // With AUTOPLAY the file starts playing and is marked PLAYING; without it, it is
                // marked DOWNLOADED. In both cases, with an audio service bound, the player's
                // position is stored together with the state. A position of -1 stands for no audio
                // service, so only the state is changed.
                if (intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
                    Intent play = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
                    this.episode.showCacheState(CacheState.PLAYING);
                    if (!(uri == null || this.episode.cacheService == null || this.episode.playlist == null)) {
                        int position;
                        if (this.episode.audioService != null) {
                            position = this.episode.audioService.getPosition();
                        } else {
                            position = -1;
                        }
                        if (position != -1) {
                            this.episode.cacheService.putItemWithState(uri, position, CacheState.PLAYING);
                        } else {
                            this.episode.cacheService.putState(uri, CacheState.PLAYING);
                        }
                    }
                    play.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.episode.trackIndex);
                    play.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    // This PLAY intent carries no SEEK_TO, unlike the ones built in startPlayback.
                    this.episode.startAudioService(play);
                    return;
                }
                this.episode.showCacheState(CacheState.DOWNLOADED);
                if (!(uri == null || this.episode.cacheService == null || this.episode.playlist == null)) {
                    int position;
                    if (this.episode.audioService != null) {
                        position = this.episode.audioService.getPosition();
                    } else {
                        position = -1;
                    }
                    if (position != -1) {
                        this.episode.cacheService.putItemWithState(uri, position, CacheState.DOWNLOADED);
                    } else {
                        this.episode.cacheService.putState(uri, CacheState.DOWNLOADED);
                    }
                }
            }
        }
    }
}
