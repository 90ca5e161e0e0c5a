package com.mivorio.dev232445.app294309;

/**
 * Shows track info from the item's title and description alone, with every other field emptied.
 */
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
		Podcast6538.resetTrackInfo(podcast);
		Podcast6538.refreshTrackInfo(podcast);
		
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		Podcast6538.updateTrackInfoView(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
