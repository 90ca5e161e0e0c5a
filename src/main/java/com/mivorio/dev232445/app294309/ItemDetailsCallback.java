/*
 * Fills the podcast's track-info fields from loaded metadata for one item, then shows dialog 2.
 * Dialog 3 is removed and the old info cleared first. Title and description come from the item.
 * Artist, album and year come from the metadata, or become empty strings when none arrived, and
 * the stream-status text is blanked.
 */
package com.mivorio.dev232445.app294309;

final class ItemDetailsCallback implements MetadataListener {
    final Podcast6524 podcast;
    final AudioItem item;

    ItemDetailsCallback(Podcast6524 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.getTitle();
        if(info != null) {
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
        podcast.refreshTrackInfoLayout();
        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoDialog();
        podcast.showDialog(2);
    }
}
