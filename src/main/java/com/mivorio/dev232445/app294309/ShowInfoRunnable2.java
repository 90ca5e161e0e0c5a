package com.mivorio.dev232445.app294309;

final class ShowInfoRunnable2 implements Runnable {
	final Podcast6534 activity;
	final AudioItem item;
	
	ShowInfoRunnable2(final Podcast6534 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		activity.trackInfoTask = null;
		// Here the pending item is cleared before the fields are set, not after the scroll reset.
		activity.pendingTrackItem = null;
		
		// Only the title and description come from the item.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
