/*
 * Fills the podcast's track-info fields from loaded metadata and shows dialog 2 after removing
 * dialog 3. The title and description come from the item, while artist, album and year come from
 * the metadata or become empty when it is null. The stream summary is cleared.
 */
package com.mivorio.dev232445.app294309;

final class PodcastTrackInfoCallback3 implements MetadataListener {
	final Podcast6538 podcast;
	final AudioItem item;

	PodcastTrackInfoCallback3(Podcast6538 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		
		podcast.trackInfoTitle = item.getTitle();
		if (info != null) {
			podcast.trackInfoArtist = info.getArtist();
			podcast.trackInfoAlbum = info.getAlbum();
			podcast.trackInfoYear = info.getYear();
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.updateTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfo();
		podcast.showDialog(2);
	}
}
