package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the player service. Only events for the track shown here update the screen.
 */
public class Podcast6531_Episode$AudioServiceReceiver extends BroadcastReceiver
{
  final Podcast6531_Episode episode;

  public Podcast6531_Episode$AudioServiceReceiver(Podcast6531_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
      String stateText = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
      int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
      AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
      // A state for another player type, or for a track other than the one shown here, puts the
      // screen back to idle: bar at zero and play button shown.
      if ((playerType != 2) || (episode.playlist == null) || (currentItem == null) || (episode.playlist.getCurrentIndex() != episode.trackIndex) || (!currentItem.isSameAs(episode.playlist.getCurrentItem()))) {
        episode.resetProgress();

        episode.updatePlayPauseButtons(false);
        episode.startBufferingAnimation();

        return;
      }

      // valueOf throws if the STATE extra is absent or not a PlaybackState name.
      PlaybackState state = PlaybackState.valueOf(stateText);

      episode.updatePlaybackState(state);

      if (state == PlaybackState.Playing) {
        episode.updateGotoItemVisibility();
      }
    }
    else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
      String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
      if (episode.isCurrentTrack(file)) {
        int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);

        if (episode.getSeekBar() != null) {
          episode.seekBar.setProgress(seekPosition);
          episode.setCurrentTime(FormatUtils.formatMillis(seekPosition));
        }
        // Stores each reported position per file, so syncSeekBar can restore it when the player is
        // not on this track.
        if (episode.audioCacheService != null)
          episode.audioCacheService.putInt(file, seekPosition);
      }
    }
    else {
      if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
        int newTrack = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
        // Follows the player to its new track, so the screen shows what is playing.
        if (newTrack != episode.trackIndex)
          episode.showTrack(newTrack);
      }
      else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action))
      {
        // Errors are shown only while the player service is bound.
        if (episode.audioService != null) {
          episode.updateStatusText(CacheState.ERROR);
          return;
        }
      }
    }
  }
}
