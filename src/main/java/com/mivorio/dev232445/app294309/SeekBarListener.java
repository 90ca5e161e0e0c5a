/*
 * Handles seek bar moves on the episode screen. A user move seeks the player if this screen's
 * track is the one loaded, updates the time text, and saves the position in the cache under the
 * current URL. Changes made in code are ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast6539_Episode podcast6539_Episode;

    SeekBarListener(final Podcast6539_Episode podcast6539_Episode) {
        this.podcast6539_Episode = podcast6539_Episode;
    }

    public final void onProgressChanged(SeekBar seekBar, final int progress, final boolean fromUser) {
        if (fromUser) {
            boolean isCurrentTrack;
            // Without a bound service a drag changes only the bar itself, not the time text or the
            // cache.
            if (this.podcast6539_Episode.audioService != null) {
                boolean isCurrentPlaylist = false;
                if (this.podcast6539_Episode.playlist != null) {
                    isCurrentPlaylist = this.podcast6539_Episode.playlist.matches(this.podcast6539_Episode.audioService.getPlaylist());
                }
                if (isCurrentPlaylist) {
                    isCurrentTrack = true;
                } else {
                    isCurrentTrack = false;
                }
                if (!isCurrentPlaylist || this.podcast6539_Episode.audioService.getTrackIndex() != this.podcast6539_Episode.trackIndex) {
                    isCurrentTrack = false;
                }
                if (isCurrentTrack) {
                    // Example: the service plays index 1 of this playlist and the screen shows
                    // index 1, so progress 30000 seeks there. Had the screen shown index 2, only
                    // the text and the cache would change.
                    this.podcast6539_Episode.audioService.seekTo(progress);
                }
                this.podcast6539_Episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
                if (this.podcast6539_Episode.audioCache != null) {
                    this.podcast6539_Episode.audioCache.putInt(this.podcast6539_Episode.getCurrentUrl(), progress);
                }
            }
        }
    }

    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
