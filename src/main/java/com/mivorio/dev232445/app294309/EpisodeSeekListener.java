/*
 * Handles user drags on the episode seek bar. It seeks the audio service only when that service is
 * on this episode's playlist and track. It then updates the time label and stores the position in
 * the cache service under the current uri, so the position is saved even when another track is
 * playing.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekListener implements SeekBar.OnSeekBarChangeListener {

    final Podcast6520_Episode episode;

    EpisodeSeekListener(Podcast6520_Episode episode) {
        this.episode = episode;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code, such as the periodic updater, returns here and so never seeks or
        // overwrites the saved position; with no audio service, even the label is not updated.
        if (!fromUser || episode.audioService == null) return;

        final boolean active = episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist());
        if (active && episode.audioService.getTrackIndex() == episode.trackIndex) {
            episode.audioService.seekTo(progress);
        }

        episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
        if (episode.audioCache != null) {
            episode.audioCache.putInt(episode.getCurrentUri(), progress);
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
