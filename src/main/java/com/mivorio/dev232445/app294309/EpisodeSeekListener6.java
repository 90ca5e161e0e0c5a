/*
 * Handles user drags of the episode seek bar. It seeks the service only when the service is on
 * this screen's track, but it always updates the time text and stores the position in the cache
 * for the current file.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekListener6 implements SeekBar.OnSeekBarChangeListener
{
    final Podcast6534_Episode episode;

    EpisodeSeekListener6(final Podcast6534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Programmatic setProgress calls report fromUser as false and are ignored, so the periodic
        // updater never triggers a seek.
        if (fromUser && this.episode.audioService != null) {
            boolean loaded;
            if (this.episode.playlist != null && this.episode.playlist.matches(this.episode.audioService.getPlaylist())) {
                loaded = true;
            }
            else {
                loaded = false;
            }
            boolean isCurrentTrack = false;
            if (loaded) {
                if (this.episode.audioService.getTrackIndex() == this.episode.currentTrack) {
                    isCurrentTrack = true;
                }
            }
            if (isCurrentTrack) {
                this.episode.audioService.seekTo(progress);
            }
            this.episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            // The position is stored under the current file URL even when the service is on
            // another track.
            if (this.episode.audioCacheService != null) {
                this.episode.audioCacheService.putInt(this.episode.getCurrentFileUrl(), progress);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
