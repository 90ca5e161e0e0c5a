/*
 * Handles loaded metadata for an item. It removes dialog 3, clears the task and the pending track,
 * fills the track info fields and opens dialog 2. Title and description always come from the item;
 * artist, album and year come from the metadata when present.
 */
package com.mivorio.dev232445.app294309;

final class TrackInfoLoadCallback2 implements MetadataListener
{
    final AudioItem item;
    final Podcast6539 podcast6539;
    
    TrackInfoLoadCallback2(final Podcast6539 podcast6539, final AudioItem item) {
        this.podcast6539 = podcast6539;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        this.podcast6539.removeDialog(3);
        this.podcast6539.trackInfoTask = null;
        this.podcast6539.trackInfoTitle = this.item.getTitle();
        // A null result blanks the three metadata fields rather than keeping earlier values.
        if (trackInfo != null) {
            this.podcast6539.trackInfoArtist = trackInfo.getArtist();
            this.podcast6539.trackInfoAlbum = trackInfo.getAlbum();
            this.podcast6539.trackInfoYear = trackInfo.getYear();
        }
        else {
            this.podcast6539.trackInfoArtist = "";
            this.podcast6539.trackInfoAlbum = "";
            this.podcast6539.trackInfoYear = "";
        }
        // Stream text is cleared here so details from an earlier stream lookup do not carry over.
        this.podcast6539.trackInfoShoutcast = "";
        this.podcast6539.trackInfoDescription = this.item.getDescription();
        this.podcast6539.trackInfoScrollY = 0;
        this.podcast6539.showingTrackInfo = true;
        this.podcast6539.pendingTrack = null;
        this.podcast6539.showDialog(2);
    }
}
