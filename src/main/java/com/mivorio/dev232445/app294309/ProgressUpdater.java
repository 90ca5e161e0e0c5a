/*
 * Runnable that copies the audio service position into the seek bar and the current-time text,
 * then reposts updateRunnable one second later while the service is playing.
 */
package com.mivorio.dev232445.app294309;

final class ProgressUpdater implements Runnable {
		
		final Podcast6520 activity;
		ProgressUpdater(Podcast6520 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			if (activity.audioService != null) {
				if (activity.seekBar != null) {
					int pos = activity.audioService.getPosition();
					// -1 means no position: the bar still receives -1 and the text falls back to
					// 0:00.
					if (pos != -1) {
						activity.seekBar.setProgress(pos);
						activity.setCurrentTime(
								FormatUtils.formatDurationMillis(pos));
					} else {
						activity.seekBar.setProgress(pos);
						activity.setCurrentTime(
								"0:00");
					}
					if (activity.audioService.isPlaying()) {
						activity.seekBar.postDelayed(
								activity.updateRunnable, 1000L);
					}
				} else {
					// Without a seek bar there is nothing to update.
				}
			}
		}
	}
