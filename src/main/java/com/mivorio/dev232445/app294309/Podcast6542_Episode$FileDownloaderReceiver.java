package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Updates status text and the download bar from downloader broadcasts for the episode shown.
 */
public class Podcast6542_Episode$FileDownloaderReceiver extends BroadcastReceiver {
   final Podcast6542_Episode episode;

   public Podcast6542_Episode$FileDownloaderReceiver(Podcast6542_Episode episode) {
      super();
      this.episode = episode;
   }

   @Override
   public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
         String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
         if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
            // Update status text
            long bytesSoFar = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
            long bytesTotal = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
            // With a known total, the bar tracks bytes. A zero or missing total shows only the
            // size so far, as text.
            if (bytesTotal > 0) {
               episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(bytesSoFar, bytesTotal, episode.getString(R.string.progress_size_format_string)));
               if (episode.downloadProgress == null) {
                  episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
               }
               if (episode.downloadProgress != null) {
                  // Byte counts go through FormatUtils.toInt because ProgressBar takes int values.
                  episode.downloadProgress.setMax(FormatUtils.toInt(bytesTotal));
                  episode.downloadProgress.setProgress(FormatUtils.toInt(bytesSoFar));
                  // The bar stays visible until bytesSoFar reaches bytesTotal. At 3000000 of
                  // 10000000 it shows; at 10000000 of 10000000 it is hidden.
                  episode.downloadProgress.setVisibility(FormatUtils.toInt(bytesSoFar) < FormatUtils.toInt(bytesTotal) ? View.VISIBLE : View.GONE);
               }
            } else {
               episode.setStatusText("Downloading " + FormatUtils.formatSize(bytesSoFar, "%.1f %s"));
            }
            // Controls are refreshed on every progress broadcast so the cancel and download
            // actions track the cache state.
            episode.updateControls();
         }
      } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
         String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
         if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
            episode.setStatus(CacheState.CANCELLED);
            if (episode.downloadProgress == null) {
               episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
            }
            if (episode.downloadProgress != null) {
               episode.downloadProgress.setVisibility(View.GONE);
            }
            episode.updateControls();
         }
      } else // Handle error broadcasts
         if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0) {
                  episode.setStatusText("Error: " + errorMessage);
               } else {
                  episode.setStatus(CacheState.ERROR);
               }
               // The progress bar is hidden on error, as it is on cancel.
               if (episode.downloadProgress == null) {
                  episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
               }
               if (episode.downloadProgress != null) {
                  episode.downloadProgress.setVisibility(View.GONE);
               }
               episode.updateControls();
            }
         }
   }
}
