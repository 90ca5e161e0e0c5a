/*
 * Handles user drags on the episode's seek bar: the service seeks only when it holds this
 * episode's playlist and track, while the shown time and the progress stored for the current file
 * update either way. Non-user changes, or any with no service, are ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class SeekListener2 implements SeekBar.OnSeekBarChangeListener {
    final Podcast6542_Episode episode;

    SeekListener2(Podcast6542_Episode activity) {
        episode = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser && episode.audioService != null) {
            boolean isCurrentTrack;
            if(episode.playlist != null) {
                isCurrentTrack = episode.playlist.matches(episode.audioService.getPlaylist());
            } else {
                isCurrentTrack = false;
            }
            if(isCurrentTrack) {
                // Both must match; for example, the same playlist on a different track index
                // leaves playback untouched.
                isCurrentTrack = episode.audioService.getTrackIndex() == episode.trackIndex;
            }
            if(isCurrentTrack) {
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
            if(episode.audioCacheService != null) episode.audioCacheService.putInt(episode.getCurrentFile(), progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
