package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts sent by AudioService
 */
public class Podcast6520_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Registered in onStart and unregistered in onStop alongside the other receivers.
     */
    final Podcast6520_Episode episode;

    public Podcast6520_Episode$AudioServiceReceiver(Podcast6520_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
            AudioItem track = (AudioItem) intent
                    .getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
            // only handle state changes of the track shown in this activity
            if (playerType == 2
                    && episode.playlist != null
                    && track != null
                    && episode.playlist.getCurrentIndex() == episode.trackIndex
                    && track.isSameItem(episode.playlist.getCurrentItem())) {
                // update button state
                PlaybackState newState = PlaybackState.valueOf(state);
                episode.updatePlayPauseButtons(newState == PlaybackState.Playing);

                // other updates: status text, progress bar
                if (newState == PlaybackState.Playing) {
                    episode.syncSeekBar();
                    episode.showProgressIndicator();
                    episode.updateStatus(episode.resolveStatus(episode.getCurrentUri(),
                            CacheState.PLAYING));
                } else if (newState == PlaybackState.Paused) {
                    episode.pauseProgressIndicator();
                    episode.updateStatus(CacheState.PAUSED);
                } else if (newState == PlaybackState.Stopped) {
                    episode.resetProgress();
                    episode.showProgressIndicator();
                    episode.updateStatus(episode.resolveStatus(episode.getCurrentUri(),
                            CacheState.STOPPED));
                } else if (newState == PlaybackState.Preparing) {
                    episode.showProgressIndicator();
                    if (episode.playlist != null) {
                        track = episode.playlist.getItem(episode.trackIndex);
                        if (track != null && track.isRemote()
                                && (episode.audioCache == null || !episode.audioCache.isLoaded(track.getUri()))) {
                            // show buffering status
                            episode.setStatusText(episode.getString(R.string.buffering));
                        }
                    }
                }

                // update menu
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    episode.updateGotoMenuItem();
                }
            } else {
                episode.resetProgress();
                // set default state
                episode.updatePlayPauseButtons(false);

                episode.showProgressIndicator();
            }
        } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
            final String fileUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
            // isCurrentFile rejects a null or empty FILE, so positions for other tracks are
            // ignored.
            if (episode.isCurrentFile(fileUri)) {
                final int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                }
                if (episode.audioCache != null) {
                    // remember the seek position, so we can come back to it
                    episode.audioCache.putInt(fileUri, seekPosition);
                }
            }
        } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
            // -1 when the extra is missing. showTrack ignores an index with no item, so the screen
            // then stays as it is.
            int newTrackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
            if (newTrackIndex != episode.trackIndex) {
                episode.showTrack(newTrackIndex);
            }
        } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // nothing to do
        } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
            // handle errors
            if (episode.audioService != null) {
                // An error is shown only while the service is bound.
                episode.updateStatus(CacheState.ERROR);
            }
        }
    }
}
