package com.mivorio.dev232445.app294309;

final class InfoDialogRunnable implements Runnable {
    final AudioItem item;
    final Podcast6537 podcast;

    InfoDialogRunnable(Podcast6537 podcast6537, AudioItem audioItem) {
        this.podcast = podcast6537;
        this.item = audioItem;
    }

    /**
     * Shows the info dialog with only the title and description, after blanking all the other
     * fields.
     */
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast6537.access$4200(this.podcast);
        Podcast6537.access$4900(this.podcast);
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        Podcast6537.access$4600(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
