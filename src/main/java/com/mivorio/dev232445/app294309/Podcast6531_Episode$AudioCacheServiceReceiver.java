package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Follows cache service broadcasts. Events for any URL other than the track shown are ignored.
 */
public class Podcast6531_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
  final Podcast6531_Episode episode;

  public Podcast6531_Episode$AudioCacheServiceReceiver(Podcast6531_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
      String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
      if ((fileName != null) && (fileName.equals("Podcast6531_cache.dat"))) {
        episode.updateMenuItems();
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        episode.updateMenuItems();
      }
    } else if (("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        episode.hideDownloadProgress();

        episode.updateMenuItems();

        // Carries the autoplay flag of the download request, for example context item 11 or the
        // download started by playTrack.
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
        if (autoplay) {
          Intent service = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");

          episode.updateStatusText(CacheState.PLAYING);
          episode.saveCacheState(url, CacheState.PLAYING);

          // Plays the shown track; no SEEK_TO is sent, so the start point is left to the player
          // service.
          service.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
          service.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0x2);
          episode.startAudioService(service);
        } else {
          episode.updateStatusText(CacheState.DOWNLOADED);
          episode.saveCacheState(url, CacheState.DOWNLOADED);
        }
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        episode.setStatusMessage(context.getString(R.string.status_deleted));

        if (episode.handler != null) {
          // The "deleted" message stays for 4.5 s before the posted updater runs.
          episode.handler.postDelayed(new EpisodeCacheStateUpdater(this), 4500L);
        }

        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        episode.updateStatusText(CacheState.CANCELLED);

        episode.updateMenuItems();
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
        if ((msg != null) && (msg.length() > 0)) {
          episode.setStatusMessage("Error: " + msg);
        } else {
          episode.updateStatusText(CacheState.ERROR);
        }

        episode.updateMenuItems();
      }
    } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      // This action carries the URL under FILE, not FROM_URI.
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        String stateText = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
        if (stateText != null) {
          // valueOf throws IllegalArgumentException for a name that is not a CacheState constant.
          CacheState state = CacheState.valueOf(stateText);

          episode.updateStatusText(state);

          episode.updateMenuItems();
        }

      }

    }
  }
}
