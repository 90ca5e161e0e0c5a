/*
 * Polls the audio service for the playback position and mirrors it on the seek bar and time label,
 * rescheduling itself after 1000 ms while the service is playing.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeProgressRunnable3 implements Runnable {
	final Podcast6538_Episode episode;

	EpisodeProgressRunnable3(Podcast6538_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		if (episode.seekBar != null && episode.audioService != null &&
				(episode.audioService.isPlaying() || episode.audioService.isPaused())) {
			// The position is shown only when the service plays this playlist at this track index;
			// otherwise the loop keeps running without touching the bar.
			boolean playingCurrent = episode.playlist != null &&
					episode.playlist.matches(episode.audioService.getPlaylist()) &&
					episode.audioService.getTrackIndex() == episode.trackIndex;
			if (playingCurrent) {
				int time = episode.audioService.getPosition();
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
				episode.seekBar.postDelayed(episode.progressTick, 1000);
			}
		}
	}
}
