/*
 * Shows the track-info dialog with only the item's title and description, clearing artist, album,
 * year and stream summary. It removes dialog 3 first and calls refreshTrackInfo before filling the
 * fields rather than after.
 */
package com.mivorio.dev232445.app294309;

final class PodcastTrackRefresher implements Runnable {
	final Podcast6538 podcast;
	final AudioItem item;

	PodcastTrackRefresher(Podcast6538 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.refreshTrackInfo();
		
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.updateTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
