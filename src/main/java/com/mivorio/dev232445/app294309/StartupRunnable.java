/*
 * Each run reads the service's position once and writes it both to the seek bar and, formatted, to
 * the time text; the time view is looked up only while the screen's cached field is still null.
 */
package com.mivorio.dev232445.app294309;

import android.widget.TextView;

/**
 * Copies the service's position to the list screen's seek bar and time text, reposting every
 * second while playing.
 */
final class StartupRunnable implements Runnable {

    final Podcast6525 podcast;

    StartupRunnable(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (podcast.audioService != null && podcast.progressBar != null) {
            int position = podcast.audioService.getPosition();
            podcast.progressBar.setProgress(position);
            if (podcast.timeView == null)
                podcast.timeView = (TextView) podcast.findViewById(R.id.time_current);
            if (podcast.timeView != null)
                podcast.timeView.setText(position != -1 ? FormatUtils.formatDurationMillis(position) : "0:00");
            if (podcast.audioService.isPlaying())
                podcast.progressBar.postDelayed(podcast.refreshRunnable, 1000L);
        }
    }
}
