/*
 * Handles user drags on the episode's seek bar. It seeks the audio service only when that service
 * is playing this episode's track, but it always updates the time text and saves the position to
 * the cache service under the current URL. Changes made in code, with fromUser false, are ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    final Podcast6532_Episode episode;

    SeekListener(Podcast6532_Episode podcast_episode) {
        episode = podcast_episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seeker, int progress, boolean fromUser) {
        if ((fromUser) && (episode.audioService != null)) {
            boolean sameTrack = ((episode.playlist != null) &&
                    (episode.playlist.matches(episode.audioService.getPlaylist())) &&
                    (episode.audioService.getTrackIndex() == episode.currentTrack));
            if (sameTrack) {
                episode.audioService.seekTo(progress);
            }
            // The text and the saved position change even while another track plays, so the
            // position is recorded for this track anyway.
            String text = FormatUtils.formatDurationMillis(progress);
            episode.setCurrentTime(text);
            if (episode.audioCacheService != null) {
                String itemId = episode.getCurrentUrl();
                episode.audioCacheService.putInt(itemId, progress);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seeker) {
        // nothing
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seeker) {
        // nothing
    }

}
