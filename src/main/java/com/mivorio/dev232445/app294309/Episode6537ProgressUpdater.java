/*
 * Copies the audio service's position onto the episode seek bar and time label, then reposts
 * itself after 1000 ms while playback continues, so the loop stops once playback pauses or stops.
 */
package com.mivorio.dev232445.app294309;

final class Episode6537ProgressUpdater implements Runnable {
	final Podcast6537_Episode episode;

	Episode6537ProgressUpdater(Podcast6537_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		if (episode.seekBar != null && episode.audioService != null &&
				(episode.audioService.isPlaying() || episode.audioService.isPaused())) {
			boolean playingCurrent = episode.playlist != null &&
					episode.playlist.matches(episode.audioService.getPlaylist()) &&
					episode.audioService.getTrackIndex() == episode.trackIndex;
			if (playingCurrent) {
				int time = episode.audioService.getPosition();
				// A position of zero or less is shown as 0:00 with the bar at its start.
				if (time > 0) {
					episode.seekBar.setProgress(time);
					episode.setCurrentTime(FormatUtils.formatDurationMillis(time));
				}
				else {
					episode.seekBar.setProgress(0);
					episode.setCurrentTime("0:00");
				}
			}
			if (episode.audioService.isPlaying()) {
				episode.seekBar.postDelayed(episode.progressUpdater, 1000);
			}
		}
	}
}
