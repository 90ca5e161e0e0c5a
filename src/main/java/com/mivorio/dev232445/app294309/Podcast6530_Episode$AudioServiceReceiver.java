package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the episode screen's buttons, seek bar and status in step with audio service broadcasts.
 */
public class Podcast6530_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast6530_Episode episode;

    public Podcast6530_Episode$AudioServiceReceiver(Podcast6530_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
            AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
            // Unless the state comes from player type 2 and concerns the playlist's current item,
            // which must also be the track shown, the screen is put back to its idle look.
            if(playerType != 2 || episode.playlist == null || audioItem == null || episode.playlist.getCurrentIndex() != episode.trackIndex || !audioItem.isSameItem(episode.playlist.getCurrentItem())) {
                episode.resetSeekBar();
                episode.updatePlayPauseButtons(false);
                episode.startProgressIndicator();
            } else {
                // STATE must name a PlaybackState constant. valueOf throws for any other name, or
                // when the extra is missing.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                episode.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                if(playbackState == PlaybackState.Playing) {
                    episode.refreshSeekBar();
                    episode.startProgressIndicator();
                    episode.setStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
                } else
                if(playbackState == PlaybackState.Paused) {
                    episode.stopProgressIndicator();
                    episode.setStatus(CacheState.PAUSED);
                } else
                if(playbackState == PlaybackState.Stopped) {
                    episode.resetSeekBar();
                    episode.startProgressIndicator();
                    episode.setStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
                } else
                if(playbackState == PlaybackState.Preparing) {
                    episode.startProgressIndicator();
                    if(episode.playlist != null) {
                        AudioItem item = episode.playlist.getItem(episode.trackIndex);
                        if(item != null && item.isRemote())
                            if(episode.cacheService == null)
                                episode.setStatusText(episode.getString(R.string.buffering));
                            else
                            if(!episode.cacheService.isLoaded(item.getUri()))
                                episode.setStatusText(episode.getString(R.string.buffering));
                    }
                }
                // The options menu is refreshed only when the state is Playing.
                if(PlaybackState.valueOf(state) == PlaybackState.Playing)
                    episode.updateOptionsMenu();
            }
        } else
        if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
            String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
            if(episode.isCurrentFile(fileUri)) {
                // The position is in milliseconds and is also stored as the resume point for that
                // file.
                int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                if(episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                }
                if(episode.cacheService != null)
                    episode.cacheService.putInt(fileUri, position);
            }
        } else
        if(!"com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
                // Reloads only when the service moved to a different track.
                if(newIndex != episode.trackIndex)
                    episode.loadTrack(newIndex);
            } else
            if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action) && episode.audioService != null)
                episode.setStatus(CacheState.ERROR);
        }
    }
}
