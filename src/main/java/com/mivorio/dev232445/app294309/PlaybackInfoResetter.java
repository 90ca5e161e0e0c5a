/*
 * Runnable that removes dialog 3 and clears the info task and the pending item. It fills the track
 * info fields from the item's title and description only, with the other fields blank, resets the
 * scroll position and shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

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
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
