/*
 * Runnable that copies the playback service's position to the playlist screen's seek bar and time
 * label. While audio plays, it then posts scrollRunnable again after a second. No playlist or
 * track check is made, so any position the service reports is shown.
 */
package com.mivorio.dev232445.app294309;

final class PlaylistProgressUpdater implements Runnable{
    final Podcast6523 podcast;

    PlaylistProgressUpdater(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        if(PlaylistProgressUpdater.this.podcast.audioService != null)
            if(PlaylistProgressUpdater.this.podcast.progressSeekBar != null)
            {
                int i = PlaylistProgressUpdater.this.podcast.audioService.getPosition();
                // A position of -1 shows "0:00" as the label, while the bar is given -1 as is.
                if(i != -1)
                {
                    PlaylistProgressUpdater.this.podcast.progressSeekBar.setProgress(i);
                    PlaylistProgressUpdater.this.podcast.setCurrentTime(FormatUtils.formatDurationMillis(i));
                } else
                {
                    PlaylistProgressUpdater.this.podcast.progressSeekBar.setProgress(i);
                    PlaylistProgressUpdater.this.podcast.setCurrentTime("0:00");
                }
                // When not playing, the chain stops, and scrollRunnable must be posted again to
                // resume updates.
                if(PlaylistProgressUpdater.this.podcast.audioService.isPlaying())
                    PlaylistProgressUpdater.this.podcast.progressSeekBar.postDelayed(PlaylistProgressUpdater.this.podcast.scrollRunnable, 1000L);
            } else
            {
                // Without a seek bar there is nothing to update.
            }
    }
}
