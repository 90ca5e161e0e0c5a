package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

/**
 * Shows FileDownloader progress, cancellation and errors, and acts only when the URI equals the
 * shown file.
 */
public class Podcast6528_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast6528_Episode episode;

    public Podcast6528_Episode$FileDownloaderReceiver(Podcast6528_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                long position = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
                // With a known total, the status shows position of total and the progress bar is
                // updated. A total of 0 means unknown, so only the bytes so far are shown.
                if (total > 0) {
                    this.episode.showStatusText("Downloading " + FormatUtils.formatSizeWithTotal(position, total, this.episode.getString(R.string.progress_size_format_string)));
                    // Both byte counts pass through FormatUtils.toInt before being given to the
                    // int-based ProgressBar.
                    int percent = FormatUtils.toInt(position);
                    int totalPercent = FormatUtils.toInt(total);
                    if (this.episode.downloadProgress == null) {
                        this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                    }
                    if (this.episode.downloadProgress != null) {
                        this.episode.downloadProgress.setMax(totalPercent);
                        this.episode.downloadProgress.setProgress(percent);
                        // The bar hides once progress reaches the max; for example 5 of 20 stays
                        // visible and 20 of 20 is gone.
                        this.episode.downloadProgress.setVisibility(percent < totalPercent ? 0 : 8);
                    }
                } else {
                    this.episode.showStatusText("Downloading " + FormatUtils.formatSize(position, "%.1f %s"));
                }
                // Menus are refreshed on every progress broadcast, so download and cancel follow
                // the cache state.
                this.episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // Cancellation and errors both hide the progress bar and refresh the menus.
                this.episode.showCacheState(CacheState.CANCELLED);
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
                // A non-empty error message is shown verbatim; otherwise the generic ERROR label
                // is used.
                if (message == null || message.length() <= 0) {
                    this.episode.showCacheState(CacheState.ERROR);
                } else {
                    this.episode.showStatusText("Error: " + message);
                }
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateMenuItems();
            }
        }
    }
}
