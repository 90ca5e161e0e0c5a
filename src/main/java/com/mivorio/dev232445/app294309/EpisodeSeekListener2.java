/*
 * Seek-bar listener for a Podcast6522_Episode screen. It turns user drags into seeks on the
 * playback service and saves each dragged position in the cache service under the current file.
 * Progress set from code, or changes while no service is bound, are ignored.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekListener2 implements SeekBar.OnSeekBarChangeListener {
    final Podcast6522_Episode episode;

    EpisodeSeekListener2(Podcast6522_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
    {
        boolean canSeek = true;
        if(fromUser && EpisodeSeekListener2.this.episode.audioService != null)
        {
            boolean isActivePlaylist;
            if(EpisodeSeekListener2.this.episode.playlist != null && EpisodeSeekListener2.this.episode.playlist.matches(EpisodeSeekListener2.this.episode.audioService.getPlaylist()))
                isActivePlaylist = canSeek;
            else
                isActivePlaylist = false;
            // A seek is sent only when this screen's playlist matches the service's and the
            // service's track index equals trackIndex. Otherwise dragging just moves the label and
            // the stored value.
            if(!isActivePlaylist || EpisodeSeekListener2.this.episode.audioService.getTrackIndex() != EpisodeSeekListener2.this.episode.trackIndex)
                canSeek = false;
            if(canSeek)
                EpisodeSeekListener2.this.episode.audioService.seekTo(i);
            EpisodeSeekListener2.this.episode.setCurrentTimeText(FormatUtils.formatDurationMillis(i));
            // The position is saved even when no seek was sent, as long as the cache service is
            // bound.
            if(EpisodeSeekListener2.this.episode.audioCache != null)
                EpisodeSeekListener2.this.episode.audioCache.putInt(EpisodeSeekListener2.this.episode.getCurrentFile(), i);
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
