package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

/**
 * Shows download progress, cancellation and errors for the displayed track. Other uris are
 * ignored.
 */
public class Podcast6530_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast6530_Episode episode;
    public Podcast6530_Episode$FileDownloaderReceiver(Podcast6530_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
                // With a known total, the status shows "Downloading" plus a size-of-total string
                // and the bar fills. The bar hides once progress reaches the total.
                if(totalBytes > 0L) {
                    episode.setStatusText((new StringBuilder()).append("Downloading ").append(FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string))).toString());
                    // ProgressBar takes ints, so both byte counts are converted with
                    // FormatUtils.toInt before use.
                    int progress = FormatUtils.toInt(progressBytes);
                    int total = FormatUtils.toInt(totalBytes);
                    if(episode.downloadProgress == null)
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    if(episode.downloadProgress != null) {
                        episode.downloadProgress.setMax(total);
                        episode.downloadProgress.setProgress(progress);
                        // 8 is View.GONE and 0 is View.VISIBLE.
                        episode.downloadProgress.setVisibility(progress >= total ? 8 : 0);
                    }
                } else {
                    // With no known total (0 or less), only the bytes so far are shown, with one
                    // decimal place followed by the unit string.
                    episode.setStatusText((new StringBuilder()).append("Downloading ").append(FormatUtils.formatSize(progressBytes, "%.1f %s")).toString());
                }
                episode.updateMenuVisibility();
            }
        } else
        if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.setStatus(CacheState.CANCELLED);
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(8);
                episode.updateMenuVisibility();
            }
        } else
        if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0)
                    episode.setStatusText((new StringBuilder()).append("Error: ").append(errorMessage).toString());
                else
                    episode.setStatus(CacheState.ERROR);
                // Any error also hides the bar, whether or not a message came with it.
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(8);
                episode.updateMenuVisibility();
            }
        }
    }

}
