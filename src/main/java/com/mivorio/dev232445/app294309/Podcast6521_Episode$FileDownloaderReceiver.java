package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A broadcast receiver for intents from the file downloader service.
 */
public class Podcast6521_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/** The activity to update. */
	final Podcast6521_Episode activity;

	/**
	 * Create a new instance of the class using the specified activity.
	 * 
	 * @param activity The activity to update.
	 */
	public Podcast6521_Episode$FileDownloaderReceiver(Podcast6521_Episode activity) {
		this.activity = activity;
	}

	/**
	 * Only broadcasts whose FROM_URI equals the shown track's URI are acted on; the rest are
	 * ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			/* Get the download URI. */
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			/* Check that the download is for this activity. */
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				/* Get the number of bytes downloaded and the total. */
				final long downloadedBytes =
						intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
				final long totalBytes =
						intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
				// A missing TOTAL_BYTES reads as 0 and is treated as an unknown size: only the
				// downloaded amount is shown and the bar is left as it was.
				if (totalBytes > 0) {
					/* Update the status with the download information. */
					activity.setStatusMessage("Downloading " +
							FormatUtils.formatSizeWithTotal(downloadedBytes, totalBytes,
							activity.getString(R.string.progress_size_format_string)));
					/* Convert the values to integers for the progress bar. */
					final int downloaded = FormatUtils.toInt(downloadedBytes);
					final int total = FormatUtils.toInt(totalBytes);
					/* Update the progress bar. */
					if (activity.downloadProgress == null) {
						activity.downloadProgress =
								(ProgressBar) activity.findViewById(R.id.download_progress);
					}
					if (activity.downloadProgress != null) {
						activity.downloadProgress.setMax(total);
						activity.downloadProgress.setProgress(downloaded);
						// The bar hides once downloaded reaches total: 5000000 of 5000000 gives
						// GONE.
						activity.downloadProgress.setVisibility(
								downloaded < total ? View.VISIBLE : View.GONE);
					}
				} else {
					/* The total size is unknown, so only show the downloaded size. */
					activity.setStatusMessage(
							"Downloading " + FormatUtils.formatSize(downloadedBytes, "%.1f %s"));
				}
				/* Update the download cancel and delete menu items. */
				activity.updateMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			/* Get the URI for the download. */
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			/* Make sure the URI is valid and is for the current track. */
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				/* Update the UI. */
				activity.showStatus(CacheState.CANCELLED);
				if (activity.downloadProgress == null) {
					activity.downloadProgress =
							(ProgressBar) activity.findViewById(R.id.download_progress);
				}
				// The bar is hidden whether the download was cancelled or failed.
				if (activity.downloadProgress != null) {
					activity.downloadProgress.setVisibility(View.GONE);
				}
				/* Update the download cancel and delete menu items. */
				activity.updateMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			/* Get the URI for the download. */
			final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			/* Make sure the URI is valid and is for the current track. */
			if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				// A non-empty error message takes priority over the generic ERROR label, as in the
				// cache receiver.
				if (errorMessage != null && errorMessage.length() > 0) {
					activity.setStatusMessage("Error: " + errorMessage);
				} else {
					activity.showStatus(CacheState.ERROR);
				}
				/* Update the UI. */
				if (activity.downloadProgress == null) {
					activity.downloadProgress =
							(ProgressBar) activity.findViewById(R.id.download_progress);
				}
				if (activity.downloadProgress != null) {
					activity.downloadProgress.setVisibility(View.GONE);
				}
				/* Update the download cancel and delete menu items. */
				activity.updateMenuItems();
			}
		}
	}
}
