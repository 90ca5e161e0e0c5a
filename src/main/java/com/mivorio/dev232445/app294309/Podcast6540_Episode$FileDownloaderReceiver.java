package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress, cancellation and errors, but only for broadcasts whose url equals the
 * shown track's url.
 */
public class Podcast6540_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	public Podcast6540_Episode$FileDownloaderReceiver(Podcast6540_Episode episode) {
		super();
		this.episode = episode;
	}

	final Podcast6540_Episode episode;
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
				// A known total gives "progress of total" plus the bar; a total of 0 shows only
				// the byte count, using "%.1f %s".
				if(total > 0) {
					episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string)));
					// The progress bar works in ints, so both byte counts are converted first.
					int progressInt = FormatUtils.toInt(progress);
					int totalInt = FormatUtils.toInt(total);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalInt);
						episode.downloadProgress.setProgress(progressInt);
						// The bar hides once progress reaches the total, e.g. 52428800 of 52428800
						// bytes.
						episode.downloadProgress.setVisibility(progressInt >= totalInt ? View.GONE : View.VISIBLE);
					}
				} else {
					episode.setStatusText("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
				}
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				episode.setStatus(CacheState.CANCELLED);
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				} else {
					episode.setStatus(CacheState.ERROR);
				}
				// Error and cancel hide the bar so a partial fill is not left on screen.
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		}
	}
}
