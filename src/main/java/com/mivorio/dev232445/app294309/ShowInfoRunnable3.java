/*
 * Shows the info dialog for an item without fetched metadata. It closes the loading dialog, clears
 * the task and the pending item, fills title and description from the item, and leaves the other
 * fields empty. The result matches InfoCallback given a null trackInfo.
 */
package com.mivorio.dev232445.app294309;

final class ShowInfoRunnable3 implements Runnable {

	final Podcast6536 podcast;
	final AudioItem item;

	ShowInfoRunnable3(Podcast6536 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Remove the loading message.
		podcast.removeDialog(3);

		// Clear the display.
		podcast.trackInfoTask = null;

		podcast.pendingTrackInfoItem = null;

		// Set the new values.
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.trackInfoScrollY = 0;

		// Show the display.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
