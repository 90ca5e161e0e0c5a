package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress for the displayed track only. Broadcasts for other uris are ignored.
 */
public class Podcast6535_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast6535_Episode episode;
	
	public Podcast6535_Episode$FileDownloaderReceiver(Podcast6535_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
        	{
				long downloaded = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
				
				// A total of 0 means the size is unknown, so only the downloaded size is shown and
				// the bar is left alone.
				if (total > 0) {
					episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(downloaded, total, episode.getString(R.string.progress_size_format_string)) );
				} else {
					episode.setStatusText("Downloading " + FormatUtils.formatSize(downloaded, "%.1f %s"));
				}

				if (total > 0) {
					// Max and progress use the same conversion, so the bar's fill matches
					// downloaded/total.
					int downloadedKBytes = FormatUtils.toInt(downloaded);
					int totalKBytes = FormatUtils.toInt(total);

					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalKBytes);
						episode.downloadProgress.setProgress(downloadedKBytes);
						// The bar hides once the downloaded amount reaches the total.
						episode.downloadProgress.setVisibility(downloadedKBytes < totalKBytes ? View.VISIBLE : View.GONE);
					}
				}
    			episode.updateDownloadMenu();
        	}
			
			
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
        	{
				// Cancel and error both hide the bar and refresh the download menu items.
				episode.setStatus(CacheState.CANCELLED);

				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
    			episode.updateDownloadMenu();
        	}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				} else {
					episode.setStatus(CacheState.ERROR);
				}

				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
    			episode.updateDownloadMenu();
        	}
		}
	}
}
