/*
 * Runnable that ends a track-info request without fetched metadata. It closes dialog 3, clears the
 * task and pending item, and fills the info fields from the item alone. Artist, album, year and
 * stream text are left empty, the scroll position is reset to the top, and dialog 2 is shown.
 */
package com.mivorio.dev232445.app294309;

final class InfoDialogRunnable implements Runnable {
    final AudioItem item;
    final Podcast6537 podcast;

    InfoDialogRunnable(Podcast6537 podcast6537, AudioItem audioItem) {
        this.podcast = podcast6537;
        this.item = audioItem;
    }

    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2); DialogClickListener2 and
        // DialogCancelListener4 clear it again.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
