package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors the audio service's broadcasts onto the episode screen.
 */
public class Podcast6528_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast6528_Episode episode;

    public Podcast6528_Episode$AudioServiceReceiver(Podcast6528_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
            int audioType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
            AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
            // A state is applied only for player type 2 with a current item. The playlist's
            // current index must equal the shown track, and the item must match the playlist's
            // last item. Any other STATE_CHANGED gives the screen a stopped look: position 0 and
            // the play button.
            if (audioType == 2 && this.episode.playlist != null && item != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && item.isSameItem(this.episode.playlist.getLastItem())) {
                // valueOf throws for a null state or one that is not a PlaybackState name.
                PlaybackState newState = PlaybackState.valueOf(state);
                this.episode.setPlayPauseVisible(newState == PlaybackState.Playing);
                if (newState == PlaybackState.Playing) {
                    this.episode.updateSeekBar();
                    this.episode.startSpinner();
                    this.episode.showCacheState(this.episode.getCacheState(this.episode.getCurrentFile(), CacheState.PLAYING));
                } else if (newState == PlaybackState.Paused) {
                    this.episode.stopSpinner();
                    this.episode.showCacheState(CacheState.PAUSED);
                } else if (newState == PlaybackState.Stopped) {
                    this.episode.resetProgress();
                    this.episode.startSpinner();
                    this.episode.showCacheState(this.episode.getCacheState(this.episode.getCurrentFile(), CacheState.STOPPED));
                } else if (newState == PlaybackState.Preparing) {
                    this.episode.startSpinner();
                    if (this.episode.playlist != null) {
                        AudioItem trackItem = this.episode.playlist.getItem(this.episode.trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && (this.episode.cacheService == null || !this.episode.cacheService.isLoaded(trackItem.getUrl()))) {
                            this.episode.showStatusText(this.episode.getString(R.string.buffering));
                        }
                    }
                }
                // The goto item is re-evaluated only when the new state is Playing.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    this.episode.updateGotoItem();
                    return;
                }
                return;
            }
            this.episode.resetProgress();
            this.episode.setPlayPauseVisible(false);
            this.episode.startSpinner();
        } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
            if (this.episode.isCurrentFile(file)) {
                // Position in milliseconds, defaulting to 0. It is also stored in the cache, so a
                // later start can resume from it.
                int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                if (this.episode.getSeekBar() != null) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                }
                if (this.episode.cacheService != null) {
                    this.episode.cacheService.putInt(file, position);
                }
            }
        } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Ignored.
        } else {
            if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
                // An index equal to the shown track is ignored, which avoids a needless reload.
                if (trackIndex != this.episode.trackIndex) {
                    this.episode.loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
                this.episode.showCacheState(CacheState.ERROR);
            }
        }
    }
}
