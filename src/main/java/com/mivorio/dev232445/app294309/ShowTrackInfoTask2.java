/*
 * Shows an item's own title and description in dialog 2 on the Podcast6531 screen without loaded
 * metadata. It removes dialog 3, drops the task and pending item, and empties artist, album, year
 * and shoutcast text. It then resets the scroll to the top and marks the info as showing.
 */
package com.mivorio.dev232445.app294309;

final class ShowTrackInfoTask2 implements Runnable {
    final AudioItem item;
    final Podcast6531 podcast;

    ShowTrackInfoTask2(Podcast6531 podcast6531, AudioItem audioItem) {
        this.podcast = podcast6531;
        this.item = audioItem;
    }

    public void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        // The pending item is cleared here before the fields are filled, not after as in the
        // metadata callback.
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
