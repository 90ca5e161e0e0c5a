/*
 * Handles user drags on the episode seek bar. It seeks the audio service when the service plays
 * this track and updates the time label in any case. It also stores the dragged position in the
 * audio cache, keyed by the current file.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekListener9 implements SeekBar.OnSeekBarChangeListener {
	final Podcast6538_Episode episode;

	EpisodeSeekListener9(Podcast6538_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic progress changes, such as those made by the progress runnable, are ignored
		// here.
		if (fromUser && episode.audioService != null) {
			boolean currentPlaying = episode.playlist != null &&
					episode.playlist.matches(episode.audioService.getPlaylist()) &&
					episode.audioService.getTrackIndex() == episode.trackIndex;
			if (currentPlaying) {
				episode.audioService.seekTo(progress);
			}
			episode.setCurrentTime(FormatUtils.formatDurationMillis(progress));
			
			if (episode.audioCache != null) {
				episode.audioCache.putInt(episode.getCurrentFile(), progress);
			}
		}
	}
}
