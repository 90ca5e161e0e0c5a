/*
 * Receives loaded track metadata for an item and fills Podcast6522's info fields from it, then
 * shows dialog 2; dialog 3 is removed and the current task is cleared first.
 */
package com.mivorio.dev232445.app294309;

final class TrackInfoLoadCallback implements MetadataListener {
    final Podcast6522 podcast;
    final AudioItem item;

    TrackInfoLoadCallback(final Podcast6522 value, final AudioItem value2) {
        this.podcast = value;
        this.item = value2;
    }

    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        this.podcast.infoTitle = this.item.getTitle();
        // A null result blanks artist, album and year, so the dialog still opens with the item's
        // title and description.
        if (trackInfo == null) {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoYear = "";
        } else {
            this.podcast.infoArtist = trackInfo.getArtist();
            this.podcast.infoAlbum = trackInfo.getAlbum();
            this.podcast.infoYear = trackInfo.getYear();
        }
        // Stream text is cleared so a value from an earlier stream lookup does not carry over.
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.getDescription();
        this.podcast.infoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }
}
