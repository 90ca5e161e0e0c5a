/*
 * Handles user drags on an episode's seek bar. It seeks the audio service only when the service is
 * playing this episode's track. In either case it updates the time label and stores the position
 * in the cache service under the current URI, so a chosen position is kept for a track that is not
 * loaded.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekListener3 implements SeekBar.OnSeekBarChangeListener {
    final Podcast6524_Episode episode;

    EpisodeSeekListener3(Podcast6524_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes not made by the user are ignored, as are all changes while no audio
        // service is bound.
        if((fromUser) && (episode.audioService != null)) {
            boolean isCurrent = (episode.playlist != null) && episode.playlist.matches(episode.audioService.getPlaylist()) && (episode.audioService.getTrackIndex() == episode.currentTrack) ? true : false;
            if(isCurrent) {
                episode.audioService.seekTo(progress);
            }

            episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
            if(episode.cacheService != null) {
                episode.cacheService.putInt(episode.getCurrentUri(), progress);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
