/*
 * Receives loaded metadata for one playlist item and shows it. It removes dialog 3, clears the
 * pending task, fills the screen's trackInfo fields from the item and the metadata, then opens
 * dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class PlaylistInfoCallback implements MetadataListener
{
    final Podcast6535 podcast;
    final AudioItem item;
    
    PlaylistInfoCallback(final Podcast6535 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast6535.clearTrackInfoTask(this.podcast);
        this.podcast.trackInfoTitle = this.item.getTitle();
        // Null metadata leaves artist, album and year as empty strings; the shoutcast text is
        // always empty on this path.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.getArtist();
            this.podcast.trackInfoAlbum = trackInfo.getAlbum();
            this.podcast.trackInfoYear = trackInfo.getYear();
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        Podcast6535.resetTrackInfoScrollY(this.podcast);
        // The flag is set and the item cleared before showDialog, so the dialog reads fields that
        // are already filled.
        this.podcast.showingTrackInfo = true;
        Podcast6535.clearTrackInfoItem(this.podcast);
        this.podcast.showDialog(2);
    }
}
