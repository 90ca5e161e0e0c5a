package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Receiver for broadcasts sent by the FileDownloaderService
 */
public class Podcast6520_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * Updates download progress for the shown track only. It is registered and unregistered with
	 * the activity's start and stop.
	 */
	final Podcast6520_Episode episode;

    public Podcast6520_Episode$FileDownloaderReceiver(Podcast6520_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			final String originalUri = intent
					.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (originalUri != null && originalUri.length() > 0) {
				final String uri = originalUri;
				if (uri.equals(episode.getCurrentUri())) {
					final long progress = intent.getLongExtra(
							"com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
					final long total = intent.getLongExtra(
							"com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
					// A total of 0 means the length is unknown, so only the bytes so far are shown
					// and the bar is left alone.
					if (total > 0) {
						final String progressText = FormatUtils.formatSizeWithTotal(
								progress, total,
								episode.getString(R.string.progress_size_format_string));
						episode.setStatusText("Downloading " + progressText);

						int progressInt = FormatUtils.toInt(progress);
						int totalInt = FormatUtils.toInt(total);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode
									.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalInt);
							episode.downloadProgress.setProgress(progressInt);
							// The bar hides once progress reaches the total. For example, 5000 of
							// 5000 bytes gives GONE.
							episode.downloadProgress
									.setVisibility(progressInt < totalInt ? View.VISIBLE
											: View.GONE);
						}
					} else {
						final String size = FormatUtils.formatSize(progress,
								"%.1f %s");
						episode.setStatusText("Downloading " + size);
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String uri = intent
					.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					episode.updateStatus(CacheState.CANCELLED);
					// Cancelled and failed downloads both hide the bar and refresh the menu, so
					// Download can be offered again.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode
								.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			final String uri = intent
					.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					final String errorMessage = intent
							.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.updateStatus(CacheState.ERROR);
					}
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode
								.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			}
		}
	}
}
