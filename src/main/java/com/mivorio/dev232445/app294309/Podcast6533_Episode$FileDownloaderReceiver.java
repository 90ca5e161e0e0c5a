package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows FileDownloader progress, cancellation and errors for the track on screen. Broadcasts for
 * other URLs are ignored.
 */
public class Podcast6533_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    final Podcast6533_Episode episode;

    public Podcast6533_Episode$FileDownloaderReceiver(Podcast6533_Episode podcastEpisode) {
        super();
        episode = podcastEpisode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (url.equals(episode.getCurrentItemId())) {
                    long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
                    long maxProgress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown. Then only the bytes received are
                    // shown and the progress bar is left as it is.
                    if (maxProgress > 0) {
                        String template = episode.getString(R.string.progress_size_format_string);
                        episode.setStatusMessage("Downloading " + FormatUtils.formatProgress(progress, maxProgress, template));
                        if (episode.downloadProgress == null) {
                            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null) {
                            // Byte counts are long and ProgressBar takes int, so both are
                            // converted with toProgressUnits. The bar hides once progress reaches
                            // the total in those units.
                            episode.downloadProgress.setMax(FormatUtils.toProgressUnits(maxProgress));
                            episode.downloadProgress.setProgress(FormatUtils.toProgressUnits(progress));
                            episode.downloadProgress.setVisibility(FormatUtils.toProgressUnits(progress) < FormatUtils.toProgressUnits(maxProgress) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Received size formatted with one decimal and a unit, as "%.1f %s" gives.
                        episode.setStatusMessage("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
                    }
                    episode.updateDownloadItems();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (url.equals(episode.getCurrentItemId())) {
                    episode.setStatus(CacheState.CANCELLED);
                    // Cancellation and errors both end the download, so the bar is hidden in both
                    // branches.
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateDownloadItems();
                }
            }
        } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (url != null && url.length() > 0) {
                if (url.equals(episode.getCurrentItemId())) {
                    String errorString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                    if (errorString != null && errorString.length() > 0) {
                        episode.setStatusMessage("Error: " + errorString);
                    } else {
                        episode.setStatus(CacheState.ERROR);
                    }
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateDownloadItems();
                }
            }
        }
    }
}
