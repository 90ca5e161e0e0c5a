/*
 * Runnable that shows track info for an item without fetching any metadata. It removes dialog 3
 * and clears the pending task and item, then fills the title and description from the item. It
 * blanks artist, album, year and stream details, resets the scroll offset to 0, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class PlaylistStreamInfoTask implements Runnable{
    final Podcast6523 podcast;
    final AudioItem item;

    PlaylistStreamInfoTask(Podcast6523 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        PlaylistStreamInfoTask.this.podcast.removeDialog(3);
        PlaylistStreamInfoTask.this.podcast.trackInfoTask = null;
        PlaylistStreamInfoTask.this.podcast.pendingTrackInfoItem = null;
        PlaylistStreamInfoTask.this.podcast.trackInfoTitle = PlaylistStreamInfoTask.this.item.getTitle();
        PlaylistStreamInfoTask.this.podcast.trackInfoArtist = "";
        PlaylistStreamInfoTask.this.podcast.trackInfoAlbum = "";
        PlaylistStreamInfoTask.this.podcast.trackInfoYear = "";
        PlaylistStreamInfoTask.this.podcast.trackInfoShoutcast = "";
        PlaylistStreamInfoTask.this.podcast.trackInfoDescription = PlaylistStreamInfoTask.this.item.getDescription();
        // ScrollToPositionTask reads this offset, so 0 puts the view at the top.
        PlaylistStreamInfoTask.this.podcast.trackInfoScrollY = 0;
        PlaylistStreamInfoTask.this.podcast.showingTrackInfo = true;
        PlaylistStreamInfoTask.this.podcast.showDialog(2);
    }
}
