/*
 * Shows the track info dialog with only the item's title and description. It removes dialog 3,
 * drops the track task and blanks the artist, album, year and stream fields. It then resets the
 * scroll offset and opens dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class ShowInfoDialogRunnable
        implements Runnable {
    final Podcast6527 podcast;
    final AudioItem item;

    ShowInfoDialogRunnable(Podcast6527 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackTask = null;
        // Unlike the callbacks, the pending item is cleared here before the fields are set.
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        // The scroll offset is reset so the new content opens at the top.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
