/*
 * Copies the audio service's playback position into the activity's progress bar and time label. It
 * then reposts refreshRunnable after one second while the service is still playing. A position of
 * -1 shows 0:00 instead of a formatted time. Nothing happens without a service or a progress bar.
 */
package com.mivorio.dev232445.app294309;

final class ProgressUpdateRunnable22 implements Runnable {
	final Podcast6534 activity;
	
	ProgressUpdateRunnable22(final Podcast6534 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if(activity.audioService != null) {
			if(activity.progressBar != null) {
				final int timeMs = activity.audioService.getPosition();
				if(timeMs != -1) {
					activity.progressBar.setProgress(timeMs);
					activity.setCurrentTime(FormatUtils.formatDurationMillis(timeMs));
				} else {
					activity.progressBar.setProgress(timeMs);
					activity.setCurrentTime("0:00");
				}
				if(activity.audioService.isPlaying()) {
					// Run again in one second
					activity.progressBar.postDelayed(activity.refreshRunnable, 1000);
				}
			} else {
				// No progress bar yet, so there is nothing to update
			}
		}
	}
}
