/*
 * Receives loaded metadata for one item and fills the activity's track info fields, then replaces
 * the loading dialog 3 with the info dialog 2. A null trackInfo gives empty artist, album and year
 * rather than nulls. Title and description come from the item, and scrolling restarts at the top.
 */
package com.mivorio.dev232445.app294309;

final class InfoCallback implements MetadataListener {

	final Podcast6536 podcast;
	final AudioItem item;

	InfoCallback(Podcast6536 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		// Remove the loading message.
		podcast.removeDialog(3);

		// Clear the display.
		podcast.trackInfoTask = null;

		// Set the new values.
		podcast.trackInfoTitle = item.getTitle();
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.getArtist();
			podcast.trackInfoAlbum = trackInfo.getAlbum();
			podcast.trackInfoYear = trackInfo.getYear();
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.trackInfoScrollY = 0;

		// Show the display.
		podcast.showingTrackInfo = true;
		podcast.pendingTrackInfoItem = null;
		podcast.showDialog(2);
	}
}
