package com.mivorio.dev232445.app294309;

/**
 * Closes dialog 3 and shows the info dialog with only the item's title and description. Every
 * other field is blank.
 */
final class PlaybackInfoResetter implements Runnable {
    final Podcast6526 activity;
    final AudioItem item;

    PlaybackInfoResetter(Podcast6526 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.clearFetchState();
        activity.infoTitle = item.getTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoStreamStatus = "";
        activity.infoDescription = item.getDescription();
        activity.refreshInfoView();
        activity.dialogShown = true;
        activity.showDialog(2);
    }
}
