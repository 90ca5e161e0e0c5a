/*
 * Runnable that copies the audio service's playback position onto the episode's seek bar and time
 * label, and posts positionUpdater again one second later while playback continues.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressTicker implements Runnable {
    final Podcast6526_Episode episode;

    EpisodeProgressTicker(Podcast6526_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if(episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean isCurrentTrack = false;
            if(episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()))
                isCurrentTrack = true;
            // The position is copied only when the service plays this screen's playlist at this
            // screen's track. Otherwise only the rescheduling happens.
            isCurrentTrack = isCurrentTrack && episode.audioService.getTrackIndex() == episode.currentTrack;
            boolean sync = isCurrentTrack;
            if(sync) {
                int position = episode.audioService.getPosition();
                // A position of 0 or less shows as progress 0 and the label 0:00.
                if(position > 0) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTime("0:00");
                }
            }
            if(episode.audioService.isPlaying())
                episode.seekBar.postDelayed(episode.positionUpdater, 1000L);
        }
    }
}
