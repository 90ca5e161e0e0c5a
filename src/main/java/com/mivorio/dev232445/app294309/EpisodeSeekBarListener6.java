/*
 * Handles user drags on the episode seek bar. It seeks the playback service when that service is
 * on this episode's track, updates the time text, and stores the position in the cache under the
 * current file URL.
 */
package com.mivorio.dev232445.app294309;

import android.widget.SeekBar;

final class EpisodeSeekBarListener6 implements SeekBar.OnSeekBarChangeListener {
    private final Podcast6540_Episode episode;
    
    EpisodeSeekBarListener6(Podcast6540_Episode _episode)
    {
        episode = _episode;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from the progress updater arrive with fromUser false, so they neither
        // seek nor write the cache.
        if (fromUser && episode.audioService != null) {
            boolean isactive = episode.playlist != null ? episode.playlist.matches(episode.audioService.getPlaylist()) : false;
            isactive = isactive ? episode.audioService.getTrackIndex() == episode.trackIndex : false;
            if (isactive) {
                episode.audioService.seekTo(progress);
            }
            
            episode.setCurrentTimeText(FormatUtils.formatDurationMillis(progress));            
            
            // The position is stored even when the service is not on this track, so the cache
            // connection's progress restore can show it later.
            if (episode.audioCache != null) {
                episode.audioCache.putInt(episode.getCurrentFileUrl(), progress);
            }
        }
    }
    
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}

}
