/*
 * Closes dialog 3 and clears the task and the pending track. It then fills the track info fields
 * from the item alone, leaving artist, album, year and stream text empty, and opens dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Podcast6539 podcast6539;

    ShowTrackInfoRunnable(final Podcast6539 podcast6539, final AudioItem item) {
        this.podcast6539 = podcast6539;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast6539.removeDialog(3);
        this.podcast6539.trackInfoTask = null;
        // Unlike the callbacks, this clears the pending track before the fields are filled.
        this.podcast6539.pendingTrack = null;
        this.podcast6539.trackInfoTitle = this.item.getTitle();
        this.podcast6539.trackInfoArtist = "";
        this.podcast6539.trackInfoAlbum = "";
        this.podcast6539.trackInfoYear = "";
        this.podcast6539.trackInfoShoutcast = "";
        this.podcast6539.trackInfoDescription = this.item.getDescription();
        // The scroll offset resets to 0 so ScrollRunnable5 moves the new info to its top.
        this.podcast6539.trackInfoScrollY = 0;
        this.podcast6539.showingTrackInfo = true;
        this.podcast6539.showDialog(2);
    }
}
