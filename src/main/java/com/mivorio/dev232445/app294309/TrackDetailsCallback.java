/*
 * Receives a track's metadata, fills the podcast screen's track info fields from it and from the
 * item, and opens dialog 2 after removing dialog 3 and dropping the track task. A null result
 * leaves artist, album and year as empty strings, and the stream block is always empty.
 */
package com.mivorio.dev232445.app294309;

final class TrackDetailsCallback
        implements MetadataListener {
    final Podcast6527 podcast;
    final AudioItem item;

    TrackDetailsCallback(Podcast6527 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.trackTask = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.podcast.trackInfoArtist = info.getArtist();
            this.podcast.trackInfoAlbum = info.getAlbum();
            this.podcast.trackInfoYear = info.getYear();
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        // All fields are set before the scroll offset is reset and before the dialog opens.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        // The pending item is cleared only after the result is stored.
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.showDialog(2);
    }
}
