/*
 * Handles seek bar changes on the episode screen. A user change moves playback when the service is
 * on this exact track, updates the time label, and stores the position in the cache under the
 * current file.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Podcast6526_Episode episode;

    EpisodeSeekBarListener2(Podcast6526_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by setProgress in code arrive with fromUser false and are ignored, which
        // keeps the tickers from seeking the service.
        if(fromUser && episode.audioService != null) {
            boolean isCurrentTrack = false;
            if(episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()))
                isCurrentTrack = true;
            boolean jumpPlayback = isCurrentTrack && episode.audioService.getTrackIndex() == episode.currentTrack;
            if(jumpPlayback)
                episode.audioService.seekTo(progress);
            episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if(episode.cacheService != null)
                episode.cacheService.putInt(episode.getCurrentFile(), progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
