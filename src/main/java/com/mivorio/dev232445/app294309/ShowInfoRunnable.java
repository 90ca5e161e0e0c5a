/*
 * Shows the info dialog for an item using only its title and description. It removes dialog 3,
 * clears the current task and pending item, blanks the artist, album, year and stream fields,
 * resets scrolling to the top, and marks the info as showing before it shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class ShowInfoRunnable implements Runnable {
    final Podcast6522 podcast;
    final AudioItem item;

    ShowInfoRunnable(final Podcast6522 value, final AudioItem value2) {
        this.podcast = value;
        this.item = value2;
    }

    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        this.podcast.pendingItem = null;
        this.podcast.infoTitle = this.item.getTitle();
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.getDescription();
        this.podcast.infoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
