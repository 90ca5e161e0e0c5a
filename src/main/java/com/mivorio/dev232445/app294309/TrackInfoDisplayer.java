package com.mivorio.dev232445.app294309;

/**
 * Fills the info dialog from loaded track metadata. A null result still shows the dialog, with the
 * item's title and description and blank artist, album and year.
 */
final class TrackInfoDisplayer implements MetadataListener {
    final Podcast6526 activity;
    final AudioItem item;

    TrackInfoDisplayer(Podcast6526 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        String title = item.getTitle();
        activity.trackInfoTitle = title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Stream status is always cleared for track metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
