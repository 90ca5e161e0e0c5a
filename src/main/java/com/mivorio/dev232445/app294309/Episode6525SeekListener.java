/*
 * Turns user drags of a seek bar into a seek in the audio service, an updated time label and a
 * position saved in the cache under the current URI.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

/**
 * Seek bar listener for the Podcast6525_Episode screen; only user changes act.
 */
final class Episode6525SeekListener implements SeekBar.OnSeekBarChangeListener {

    final Podcast6525_Episode episode;

    Episode6525SeekListener(Podcast6525_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && episode.audioService != null) {
            // Playback moves only when the service holds this playlist and is on the shown track;
            // the time text and the stored position follow the bar either way.
            if (episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist())
                    && episode.audioService.getTrackIndex() == episode.currentTrack) {
                // The same progress value is formatted as milliseconds below, so the bar's values
                // are treated as milliseconds here too.
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
            if (episode.audioCache != null) {
                // Stored even when the service was not seeked, so the saved value follows the bar
                // rather than the playback.
                episode.audioCache.putInt(episode.getCurrentUri(), progress);
            }
        }
    }

    /**
     * Touch start and touch end need no action, because every change is handled as it arrives in
     * onProgressChanged.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
