/*
 * Fills the activity's track info fields from loaded metadata, then shows dialog 2 after removing
 * dialog 3 and clearing the task. Artist, album and year come from the info when it is non-null
 * and are blanked otherwise. The title and description come from the item, and the stream text is
 * blanked on every call.
 */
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
		
		activity.trackInfoTask = null;
		
		activity.trackInfoTitle = item.getTitle();
		if(info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		
		// Order matters: reset the scroll, set the flag, clear the pending item, then show dialog 2.
		activity.trackInfoScrollY = 0;		
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
