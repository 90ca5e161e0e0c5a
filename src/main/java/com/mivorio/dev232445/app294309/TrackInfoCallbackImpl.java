/*
 * Receives loaded metadata for an item and shows it in the track-info dialog. It removes dialog 3,
 * clears the task and pending item, and copies artist, album and year from the info. It then
 * clears the stream summary, resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class TrackInfoCallbackImpl implements MetadataListener {

    final Podcast6533 podcast;
    final AudioItem item;

    TrackInfoCallbackImpl(Podcast6533 podcast_component, AudioItem audio_item) {
        podcast = podcast_component;
        item = audio_item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.trackTitle = item.getTitle();
        // Null metadata leaves artist, album and year empty. Title and description always come
        // from the item.
        if (info != null) {
            podcast.trackArtist = info.getArtist();
            podcast.trackAlbum = info.getAlbum();
            podcast.trackYear = info.getYear();
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // The stream summary is always emptied, since this path carries no stream data.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

}
