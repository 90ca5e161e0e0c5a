package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress and outcomes from FileDownloader, for the shown track only.
 */
public class Podcast6534_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast6534_Episode episode;

	public Podcast6534_Episode$FileDownloaderReceiver(Podcast6534_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				long seen = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
				// A total of 0 means the size is unknown. Only the downloaded amount is shown,
				// with one decimal place, and the bar is left alone.
				if (total > 0) {
					String progressString = FormatUtils.formatSizeWithTotal(seen, total,
							episode.getString(R.string.progress_size_format_string));
					episode.setStatusText("Downloading " + progressString);
					int seenInt = FormatUtils.toInt(seen);
					int totalInt = FormatUtils.toInt(total);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalInt);
						episode.downloadProgress.setProgress(seenInt);
						// The bar hides once seen reaches total, e.g. 5000 of 5000 bytes.
						episode.downloadProgress.setVisibility(seenInt < totalInt ? View.VISIBLE : View.GONE);
					}
				}
				else {
					String progressString = FormatUtils.formatSize(seen, "%.1f %s");
					episode.setStatusText("Downloading " + progressString);
				}
				// The menu is refreshed so the download and cancel items match the progressing
				// state.
				episode.updateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				episode.setStatus(CacheState.CANCELLED);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				}
				else {
					episode.setStatus(CacheState.ERROR);
				}
				// Cancel and error both hide the bar so a partial bar is not left showing.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateOptionsMenu();
			}
		}
	}
}
