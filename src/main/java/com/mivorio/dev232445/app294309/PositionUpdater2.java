/*
 * Keeps the episode's seek bar and elapsed time in step with the audio service, and reposts itself
 * every 1000 ms while playback runs. The views change only when the service is playing or paused
 * on this episode's playlist at currentTrack.
 */
package com.mivorio.dev232445.app294309;

final class PositionUpdater2 implements Runnable {

    final Podcast6532_Episode episode;

    PositionUpdater2(Podcast6532_Episode component) {
        episode = component;
    }

    @Override
    public final void run() {
        if ((episode.progressSeekBar != null) && (episode.audioService != null)) {
            if ((episode.audioService.isPlaying()) || (episode.audioService.isPaused())) {
                // When another track is active the views are not touched, but the repost below
                // still keeps the loop alive.
                boolean state = (episode.playlist != null) &&
                            (episode.playlist.matches(episode.audioService.getPlaylist())) &&
                            (episode.audioService.getTrackIndex() == episode.currentTrack);
                if (state) {
                    int position = episode.audioService.getPosition();
                    // A position of 0 or below shows as 0 and "0:00"; for example, 65000 sets the
                    // progress to 65000 and the text to formatDurationMillis(65000).
                    if (position > 0) {
                        episode.progressSeekBar.setProgress(position);
                        String text = FormatUtils.formatDurationMillis(position);
                        episode.setCurrentTime(text);
                    } else {
                        episode.progressSeekBar.setProgress(0);
                        episode.setCurrentTime("0:00");
                    }
                }

                // Reposting only while playing means a pause gets one last update and then ends
                // the loop; a new post is needed to restart it.
                if (episode.audioService.isPlaying()) {
                    episode.progressSeekBar.postDelayed(episode.progressUpdater, 1000L);
                }
            }
        }
    }

}
