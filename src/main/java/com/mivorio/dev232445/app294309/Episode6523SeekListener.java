/*
 * Seek-bar listener for a Podcast6523_Episode screen that applies user drags to playback and saves
 * the position for the current file. Only changes made by the user while a service is bound are
 * handled; progress set from code is ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class Episode6523SeekListener implements SeekBar.OnSeekBarChangeListener{

    final Podcast6523_Episode episode;

    Episode6523SeekListener(Podcast6523_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
    {
        boolean canSeek = true;
        if(fromUser && Episode6523SeekListener.this.episode.audioService != null)
        {
            boolean isActivePlaylist;
            if(Episode6523SeekListener.this.episode.playlist != null && Episode6523SeekListener.this.episode.playlist.matches(Episode6523SeekListener.this.episode.audioService.getPlaylist()))
                isActivePlaylist = canSeek;
            else
                isActivePlaylist = false;
            // The seek reaches the service only when this screen's playlist matches the service's
            // and the service is on currentTrack. For example, dragging to 90000 while another
            // track plays only updates the label and stores 90000.
            if(!isActivePlaylist || Episode6523SeekListener.this.episode.audioService.getTrackIndex() != Episode6523SeekListener.this.episode.currentTrack)
                canSeek = false;
            if(canSeek)
                Episode6523SeekListener.this.episode.audioService.seekTo(i);
            Episode6523SeekListener.this.episode.setCurrentTime(FormatUtils.formatDurationMillis(i));
            // The position is saved under the current file even when no seek was sent, so it is
            // kept for later.
            if(Episode6523SeekListener.this.episode.audioCacheService != null)
                Episode6523SeekListener.this.episode.audioCacheService.putInt(Episode6523SeekListener.this.episode.getCurrentFile(), i);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
