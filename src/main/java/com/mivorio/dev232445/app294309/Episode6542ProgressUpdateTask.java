/*
 * Keeps the episode screen's seek bar and elapsed-time text in step with the audio service, but
 * only while the service holds this screen's playlist and track. Each run checks the service
 * state, compares the playlist id and then the track index, writes the position, and reposts the
 * screen's progressUpdater through the seek bar's handler. The loop lives only as long as playback
 * does: a missing view or service, a stop, or a pause ends it.
 */
package com.mivorio.dev232445.app294309;

/**
 * Refreshes the seek bar from the service and reposts itself every second while playing.
 */
final class Episode6542ProgressUpdateTask implements Runnable {
    final Podcast6542_Episode episode;

    Episode6542ProgressUpdateTask(Podcast6542_Episode activity) {
        episode = activity;
    }

    @Override
    public final void run() {
        // With no seek bar or no service nothing is updated or reposted, so the loop ends here.
        if(episode.seekBar != null && episode.audioService != null) {
            // When stopped, no update is made and the loop ends.
            if(episode.audioService.isPlaying() || episode.audioService.isPaused()) {
                boolean isCurrentTrack;
                if(episode.playlist != null) {
                    // Playlists are compared by id only, and a null service playlist counts as no
                    // match.
                    isCurrentTrack = episode.playlist.matches(episode.audioService.getPlaylist());
                } else {
                    isCurrentTrack = false;
                }
                if(isCurrentTrack) {
                    // Same playlist but another track: the views are left alone, though the loop
                    // still reposts while playing.
                    isCurrentTrack = episode.audioService.getTrackIndex() == episode.trackIndex;
                }
                if(isCurrentTrack) {
                    int pos = episode.audioService.getPosition();
                    // A position of 0 or less shows as 0 and "0:00".
                    if(pos > 0) {
                        episode.seekBar.setProgress(pos);
                        episode.setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTimeText("0:00");
                    }
                }
                // Reposted only while playing; a paused track gets one update and the loop stops.
                if(episode.audioService.isPlaying()) {
                    // The 1000 ms delay is counted from this run, so updates drift by however long
                    // each run takes.
                    episode.seekBar.postDelayed(episode.progressUpdater, 1000);
                }
            }
        }
    }
}
