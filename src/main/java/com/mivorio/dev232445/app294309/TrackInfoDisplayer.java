package com.mivorio.dev232445.app294309;

/**
 * Fills the info dialog from loaded track metadata. A null result still shows the dialog, with the
 * item's title and description and blank artist, album and genre.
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
        activity.resetTrackInfo();
        String title = item.getTitle();
        activity.infoTitle = title;
        if(trackInfo != null) {
            activity.infoArtist = trackInfo.getArtist();
            activity.infoAlbum = trackInfo.getAlbum();
            activity.infoGenre = trackInfo.getGenre();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // Stream status is always cleared for track metadata.
        activity.infoStreamStatus = "";
        activity.infoDescription = item.getDescription();
        activity.refreshInfoView();
        activity.dialogShown = true;
        activity.clearFetchState();
        activity.showDialog(2);
    }
}
