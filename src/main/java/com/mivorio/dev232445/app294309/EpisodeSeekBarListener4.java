/*
 * Seek-bar listener for the episode screen. When the user drags the bar, it seeks the playback
 * service if that service is on this episode's playlist and track. It also updates the time text
 * and stores the new position in the cache service under the current file.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
    final Podcast6528_Episode episode;

    EpisodeSeekBarListener4(Podcast6528_Episode episode) {
        this.episode = episode;
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes, such as the progress updater's setProgress, arrive with fromUser
        // false and are ignored, so they trigger no seek or cache write.
        if (fromUser && episode.audioService != null) {
            boolean active = episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist())
                    && episode.audioService.getTrackIndex() == episode.trackIndex;
            if (active) {
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if (episode.cacheService != null) {
                episode.cacheService.putInt(episode.getCurrentFile(), progress);
            }
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
