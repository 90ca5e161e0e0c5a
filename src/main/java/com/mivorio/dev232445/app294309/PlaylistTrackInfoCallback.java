/*
 * MetadataListener that fills the podcast's track-info fields and shows dialog 2 once metadata for
 * an item arrives. The title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or are blank when it is null, and stream details are always blank.
 */
package com.mivorio.dev232445.app294309;

final class PlaylistTrackInfoCallback implements MetadataListener{

    final Podcast6523 podcast;
    final AudioItem item;

    PlaylistTrackInfoCallback(Podcast6523 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        PlaylistTrackInfoCallback.this.podcast.removeDialog(3);
        // With trackInfoTask cleared, a later cancel through LoadCancelListener finds no task and
        // does nothing.
        PlaylistTrackInfoCallback.this.podcast.trackInfoTask = null;
        PlaylistTrackInfoCallback.this.podcast.trackInfoTitle = PlaylistTrackInfoCallback.this.item.getTitle();
        if(trackinfo != null)
        {
            PlaylistTrackInfoCallback.this.podcast.trackInfoArtist = trackinfo.getArtist();
            PlaylistTrackInfoCallback.this.podcast.trackInfoAlbum = trackinfo.getAlbum();
            PlaylistTrackInfoCallback.this.podcast.trackInfoYear = trackinfo.getYear();
        } else
        {
            PlaylistTrackInfoCallback.this.podcast.trackInfoArtist = "";
            PlaylistTrackInfoCallback.this.podcast.trackInfoAlbum = "";
            PlaylistTrackInfoCallback.this.podcast.trackInfoYear = "";
        }
        PlaylistTrackInfoCallback.this.podcast.trackInfoShoutcast = "";
        PlaylistTrackInfoCallback.this.podcast.trackInfoDescription = PlaylistTrackInfoCallback.this.item.getDescription();
        PlaylistTrackInfoCallback.this.podcast.trackInfoScrollY = 0;
        PlaylistTrackInfoCallback.this.podcast.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog is
        // shown.
        PlaylistTrackInfoCallback.this.podcast.pendingTrackInfoItem = null;
        PlaylistTrackInfoCallback.this.podcast.showDialog(2);
    }

}
