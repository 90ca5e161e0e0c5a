package com.mivorio.dev232445.app294309;

final class TrackInfoCallback2 implements MetadataListener {
	final Podcast6534 activity;
	final AudioItem item;
	
	TrackInfoCallback2(final Podcast6534 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackInfo info) {
		activity.removeDialog(3);
		
		Podcast6534.hideTrackInfoLoading(activity);
		
		activity.trackInfoTitle = item.getTitle();
		// Null info leaves artist, album and year blank.
		if(info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Always cleared, since this path has no stream stats.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		
		// Order matters: prepare, set the flag, clear, then show dialog 2.
		Podcast6534.prepareTrackInfo(activity);		
		activity.showingTrackInfo = true;
		Podcast6534.clearTrackInfo(activity);
		activity.showDialog(2);
	}
}
