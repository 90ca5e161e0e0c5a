/*
 * Receives loaded metadata for an item, removes dialog 3, fills the podcast's track-info fields
 * and shows dialog 2. Artist, album and year come from the TrackInfo, or become empty strings when
 * it is null. The stream text is cleared, the description comes from the item and the scroll
 * position resets to 0.
 */
package com.mivorio.dev232445.app294309;

final class TrackInfoDialogCallback implements MetadataListener {

    final Podcast6521 podcast;
    final AudioItem item;

    TrackInfoDialogCallback(Podcast6521 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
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
        podcast.showingTrackInfo = true;
        // Both trackInfoTask and trackInfoItem end null, so a later cancel on the dialog finds no
        // task to cancel.
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
