package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles cache service broadcasts for the track currently shown. Broadcasts whose uri differs
 * from the episode's current uri are ignored.
 */
public class Podcast6530_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast6530_Episode episode;

    public Podcast6530_Episode$AudioCacheServiceReceiver(Podcast6530_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
            // Only the cache file this screen saves in onStop triggers a menu update.
            if(fileName != null && fileName.equals("Podcast6530_cache.dat"))
                episode.updateMenuVisibility();
        } else
        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
                episode.updateMenuVisibility();
        } else
        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(8);
                episode.updateMenuVisibility();
                // With AUTOPLAY set, the track that just finished downloading is played.
                if(intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false))
                {
                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
                    episode.setStatus(CacheState.PLAYING);
                    if(fromUri != null && episode.cacheService != null && episode.playlist != null)
                    {
                        // -1 marks an unknown position because no audio service is bound. In that
                        // case only the state is stored and the saved position is left as it was.
                        int position = -1;
                        if(episode.audioService != null)
                            position = episode.audioService.getCurrentPosition();
                        if(position != -1)
                            episode.cacheService.putItemWithState(fromUri, position, CacheState.PLAYING);
                        else
                            episode.cacheService.putState(fromUri, CacheState.PLAYING);
                    }
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    episode.startAudioService(playIntent);
                } else
                {
                    episode.setStatus(CacheState.DOWNLOADED);
                    if(fromUri != null && episode.cacheService != null && episode.playlist != null)
                    {
                        int position = -1;
                        if(episode.audioService != null)
                            position = episode.audioService.getCurrentPosition();
                        if(position != -1)
                            episode.cacheService.putItemWithState(fromUri, position, CacheState.DOWNLOADED);
                        else
                            episode.cacheService.putState(fromUri, CacheState.DOWNLOADED);
                    }
                }
            }
        } else
        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.setStatusText(context.getString(R.string.status_deleted));
                if(episode.handler != null)
                    episode.handler.postDelayed(new CacheStateRunnable(this), 4500L);
                String message = context.getString(R.string.downloaded_file_deleted);
                // 1 is Toast.LENGTH_LONG.
                Toast.makeText(episode, message, 1).show();
            }
        } else
        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.setStatus(CacheState.CANCELLED);
                episode.updateMenuVisibility();
            }
        } else
        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0)
                    episode.setStatusText((new StringBuilder()).append("Error: ").append(errorMessage).toString());
                else
                    episode.setStatus(CacheState.ERROR);
                episode.updateMenuVisibility();
            }
        } else
        if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
            if(fileUri != null && fileUri.length() > 0 && fileUri.equals(episode.getCurrentUri())) {
                String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
                if(status != null) {
                    // STATUS must be the exact name of a CacheState constant. valueOf throws
                    // IllegalArgumentException for any other name.
                    CacheState cacheState = CacheState.valueOf(status);
                    episode.setStatus(cacheState);
                    episode.updateMenuVisibility();
                }
            }
        }
    }
}
