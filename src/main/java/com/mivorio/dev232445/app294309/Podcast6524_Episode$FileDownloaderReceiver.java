package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress and results for the episode's current URI only.
 */
public class Podcast6524_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast6524_Episode episode;
	
	public Podcast6524_Episode$FileDownloaderReceiver(Podcast6524_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				final long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
				// An unknown total of 0 shows only the bytes received and leaves the progress bar
				// unchanged.
				if(totalBytes > 0) {
					String progressPercent = FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string));
					episode.setStatusText("Downloading " + progressPercent);
					
					// ProgressBar takes int, so both byte counts go through FormatUtils.toInt. For
					// example, 52,428,800 of 104,857,600 shows half. The bar hides once progress
					// reaches the total.
					int progressInt = FormatUtils.toInt(progressBytes);
					int totalInt = FormatUtils.toInt(totalBytes);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalInt);
						episode.downloadProgress.setProgress(progressInt);
						episode.downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
					}
				} else {
					String progressString = FormatUtils.formatSize(progressBytes, "%.1f %s");
					episode.setStatusText("Downloading " + progressString);
				}
				// Called on every progress broadcast. updateMenuItems invalidates the menu only
				// when visibility changes.
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.showStatus(CacheState.CANCELLED);
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(ProgressBar.GONE);
				}
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				} else {
					episode.showStatus(CacheState.ERROR);
				}
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(ProgressBar.GONE);
				}
				episode.updateMenuItems();
			}
		}
	}
}
