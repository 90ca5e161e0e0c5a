package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows download progress for the shown track only. Progress, cancel and error events for other
 * files are ignored.
 */
public class Podcast6523_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast6523_Episode episode;

	public Podcast6523_Episode$FileDownloaderReceiver(Podcast6523_Episode podcast6523Episode) {
		super();
		episode = podcast6523Episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
			//Update the progess bar, if applicable
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())) {
				long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);

				// A total of 0 means the size is unknown. Only the downloaded amount is shown, and
				// the progress bar is left unchanged.
				if (totalBytes > 0) {
					String downloadingLabel = "Downloading " + FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)); 
					episode.setStatusText(downloadingLabel);

					// Once progress reaches the total, updateDownloadProgress hides the bar.
					Podcast6523_Episode.updateDownloadProgress(episode, FormatUtils.toInt(progressBytes), FormatUtils.toInt(totalBytes));
				} else {
					String downloadingLabel = "Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"); 
					episode.setStatusText(downloadingLabel);
				}

				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
			//Check the filename value to update the UI, if needed
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
				Podcast6523_Episode.showStatus(episode, CacheState.CANCELLED);
				Podcast6523_Episode.hideDownloadProgress(episode);
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			//Check the filename value to update the UI, if needed

			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				} else {
					Podcast6523_Episode.showStatus(episode, CacheState.ERROR);
				}
				Podcast6523_Episode.hideDownloadProgress(episode);
				episode.updateDownloadMenu();
			}
		}
	}
}
