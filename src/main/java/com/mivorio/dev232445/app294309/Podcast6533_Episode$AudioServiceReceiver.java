package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioService broadcasts to the episode screen.
 */
public class Podcast6533_Episode$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast6533_Episode episode;

    public Podcast6533_Episode$AudioServiceReceiver(Podcast6533_Episode podcastEpisode) {
        super();
        episode = podcastEpisode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
            AudioItem item = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
            // Reacts only to player type 2, and only when the playlist's current index is the
            // track on screen and the broadcast's item is that same item. Anything else resets the
            // seek bar and shows the play button.
            if (playerType == 2 && episode.playlist != null && item != null &&
                    episode.playlist.getCurrentIndex() == episode.trackIndex && item.isSameItem(episode.playlist.getCurrentItem())) {
                // valueOf throws on a null or unknown name, so STATE must carry an exact
                // PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateString);
                episode.setPlayButtons(state == PlaybackState.Playing);
                if (state == PlaybackState.Playing) {
                    episode.updateSeekBar();
                    episode.startSpinner();
                    episode.setStatus(episode.resolveState(episode.getCurrentItemId(), CacheState.PLAYING));
                } else if (state == PlaybackState.Paused) {
                    episode.stopSpinner();
                    episode.setStatus(CacheState.PAUSED);
                } else if (state == PlaybackState.Stopped) {
                    episode.resetProgress();
                    episode.startSpinner();
                    episode.setStatus(episode.resolveState(episode.getCurrentItemId(), CacheState.STOPPED));
                } else if (state == PlaybackState.Preparing) {
                    episode.startSpinner();
                    if (episode.playlist != null) {
                        AudioItem playItem = episode.playlist.getItem(episode.trackIndex);
                        if (playItem != null) {
                            if (playItem.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isLoaded(playItem.getUrl()))) {
                                episode.setStatusMessage(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }
                // The goto item is refreshed only when playback starts.
                if (state == PlaybackState.Playing) {
                    episode.updateOptionsMenu();
                }
            } else {
                episode.resetProgress();
                episode.setPlayButtons(false);
                episode.startSpinner();
            }
        } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
            String fileable = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
            if (episode.isCurrentItem(fileable)) {
                // Position in milliseconds, 0 if absent. It is also stored per URL so the episode
                // can resume there later.
                int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(FormatUtils.formatMillis(position));
                }
                if (episode.cacheService != null)
                    episode.cacheService.putInt(fileable, position);
            }
        } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // nothing to update here
        } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
            // Reloads only when the service moved to a different index than the one shown.
            if (trackIndex != episode.trackIndex) {
                episode.loadTrack(trackIndex);
            }
        } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
            // An error is shown only while the audio service is bound.
            if (episode.audioService != null) {
                episode.setStatus(CacheState.ERROR);
            }
        }
    }
}
