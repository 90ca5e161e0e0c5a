/*
 * Position poller for the Podcast6525_Episode screen that works like EpisodeProgressTicker. It
 * copies the service's position to the seek bar and the time text while playing or paused.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressUpdater3 implements Runnable {
    final Podcast6525_Episode episode;

    EpisodeProgressUpdater3(Podcast6525_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if(episode.seekBar != null && episode.audioService != null) {
            if(episode.audioService.isPlaying() || episode.audioService.isPaused()) {
                boolean isCurrentTrack = false;
                if(episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist())) {
                    isCurrentTrack = true;
                }
                // Another playlist or another track leaves the bar and the text untouched.
                isCurrentTrack = isCurrentTrack && episode.audioService.getTrackIndex() == episode.currentTrack;
                if(isCurrentTrack) {
                    int position = episode.audioService.getPosition();
                    if(position > 0) {
                        episode.seekBar.setProgress(position);
                        episode.setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTimeText("0:00");
                    }
                }
                // Only active playback posts positionUpdater again after one second, so a pause
                // stops the polling until something posts it anew.
                if(episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.positionUpdater, 1000L);
                }
            }
        }
    }
}
