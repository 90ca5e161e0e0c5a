/*
 * Fills the info dialog for a stream from fetched stream info, then swaps the loading dialog for
 * the info dialog. A non-empty song title is added below the item title after a blank line. The
 * listener and bitrate figures become a multi-line status block. Null or StreamInfo.empty() keeps
 * the plain title and an empty block.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallback5 implements StreamInfoCallback {

	final Podcast6536 podcast;
	final AudioItem item;

	StreamInfoCallback5(Podcast6536 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Remove the loading message.
		podcast.removeDialog(3);

		// Clear the display.
		podcast.trackInfoTask = null;

		// Set the new values.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				podcast.trackInfoTitle = item.getTitle()
						+ newline + newline + info.getSongTitle();
			} else {
				podcast.trackInfoTitle = item.getTitle();
			}

			// A status of 0 reads offline; any other value reads online.
			podcast.trackInfoShoutcast =
					((info.getStatus() != 0) ? "Status: online"
							: "Status: offline")
							+ newline + "Current Listeners: "
							+ info.getCurrentListeners()
							+ " (" + info.getUniqueListeners()
							+ " unique)" + newline
							+ "Peak Listeners: "
							+ info.getPeakListeners() + newline
							+ "Max Listeners: "
							+ info.getMaxListeners() + newline
							+ "Bitrate: "
							+ info.getBitrate();
		} else {
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		}

		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.getDescription();

		podcast.trackInfoScrollY = 0;

		// Show the display.
		podcast.showingTrackInfo = true;
		podcast.pendingTrackInfoItem = null;
		podcast.showDialog(2);
	}
}
