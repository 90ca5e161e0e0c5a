package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows download progress for the track shown here and ignores other URLs.
 */
public class Podcast6531_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
  final Podcast6531_Episode episode;

  public Podcast6531_Episode$FileDownloaderReceiver(Podcast6531_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
        long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);

        // With an unknown total (0), only the received size is shown and the bar is left as it is.
        if (totalBytes > 0L) {
          episode.setStatusMessage("Downloading " + FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)));

          // The byte counts are turned into ints because the progress bar only accepts ints.
          episode.updateDownloadProgress(FormatUtils.toInt(progressBytes), FormatUtils.toInt(totalBytes));
        }
        else {
          episode.setStatusMessage("Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"));
        }
        episode.updateMenuItems();
      }
    }
    else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        episode.updateStatusText(CacheState.CANCELLED);

        episode.hideDownloadProgress();

        episode.updateMenuItems();
      }
    } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
      String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
      if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentItemUrl()))) {
        String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
        if ((message != null) && (message.length() > 0)) {
          episode.setStatusMessage("Error: " + message);
        } else {
          episode.updateStatusText(CacheState.ERROR);
        }

        episode.hideDownloadProgress();

        episode.updateMenuItems();
      }
    }
  }
}
