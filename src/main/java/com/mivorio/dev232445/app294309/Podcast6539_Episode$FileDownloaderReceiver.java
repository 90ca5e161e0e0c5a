package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress, cancellation and errors for the episode whose URL is current; other
 * URIs are ignored.
 */
public class Podcast6539_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast6539_Episode episode;

	public Podcast6539_Episode$FileDownloaderReceiver(Podcast6539_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
				// With a known total, the status shows both sizes and the progress bar. With an
				// unknown total (0), only the bytes so far are shown.
				if(total > 0) {
					String text = "Downloading " + FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string));
					episode.setStatusMessage(text);
					// ProgressBar takes ints, so both longs are converted. For example, 5000000 of
					// 20000000 bytes gives max 20000000 and progress 5000000.
					int progressInt = FormatUtils.toInt(progress);
					int totalInt = FormatUtils.toInt(total);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalInt);
						episode.downloadProgress.setProgress(progressInt);
						// The bar hides itself once progress reaches the total.
						episode.downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
					}
				}
				else {
					String text = "Downloading " + FormatUtils.formatSize(progress, "%.1f %s");
					episode.setStatusMessage(text);
				}
				episode.updateOptionsMenuItems();
			}
		}
		else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				episode.setStatusText(CacheState.CANCELLED);
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateOptionsMenuItems();
			}
		}
		else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
				String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
					episode.setStatusMessage("Error: " + message);
				}
				else {
					episode.setStatusText(CacheState.ERROR);
				}
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateOptionsMenuItems();
			}
		}
	}
}
