package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Follows downloader broadcasts for the shown track's URL only.
 */
public class Podcast6538_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast6538_Episode episode;

	public Podcast6538_Episode$FileDownloaderReceiver(Podcast6538_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0) {
				if (downloadUri.equals(episode.getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the downloaded amount is
					// shown, with one decimal and a unit. With a known total, the bar runs in
					// bytes and is hidden once progress reaches the total.
					if (total > 0) {
						episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string)));
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(FormatUtils.toInt(total));
							episode.downloadProgress.setProgress(FormatUtils.toInt(progress));
							episode.downloadProgress.setVisibility(FormatUtils.toInt(progress) < FormatUtils.toInt(total) ? View.VISIBLE : View.GONE);
						}
					} else {
						episode.setStatusText("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
					}
					episode.updateDownloadItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String cancelledDownloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (cancelledDownloadUri != null && cancelledDownloadUri.length() > 0) {
				if (cancelledDownloadUri.equals(episode.getCurrentFile())) {
					episode.updateStatusText(CacheState.CANCELLED);
					// Cancel and error both hide the progress bar and refresh the download menu
					// items.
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
			final String downloadUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (downloadUri != null && downloadUri.length() > 0) {
				if (downloadUri.equals(episode.getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.updateStatusText(CacheState.ERROR);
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
