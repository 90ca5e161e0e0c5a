package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Reflects download progress, cancellation and errors for the file on screen. Broadcasts for other
 * URIs are ignored.
 */
public class Podcast6526_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast6526_Episode episode;
	public Podcast6526_Episode$FileDownloaderReceiver(Podcast6526_Episode ui) {
		this.episode = ui;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromURI == null || fromURI.length() <= 0 || !fromURI.equals(episode.getCurrentFile())) {
				return;
			}
			long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
			long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
			// With a known total, the text shows progress against the total and the bar is sized
			// to it. A total of 0 means the size is unknown, so only the byte count is shown and
			// the bar is left as it is.
			if (total > 0) {
				episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string)));
				int progressKb = FormatUtils.toInt(progress);
				int totalKb = FormatUtils.toInt(total);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setMax(totalKb);
					episode.downloadProgress.setProgress(progressKb);
					// The bar hides once progress reaches the total, e.g. at 500 of 500.
					episode.downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
					
				} 
			} else {
				episode.setStatusText("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
			}
			episode.updateDownloadMenuItems();
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
				episode.showStatus(CacheState.CANCELLED);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
				String err = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (err != null && err.length() > 0) {
					episode.setStatusText("Error: " + err);
				} else {
					episode.showStatus(CacheState.ERROR);
				}
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
			}
		} 
	}
}
