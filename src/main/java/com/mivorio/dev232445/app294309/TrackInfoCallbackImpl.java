package com.mivorio.dev232445.app294309;

/**
 * Fills the track-info dialog from loaded metadata and shows it.
 */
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
        Podcast6533.clearTaskState(podcast);
        podcast.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and genre empty. Title and description always come
        // from the item.
        if (info != null) {
            podcast.trackInfoArtist = info.getArtist();
            podcast.trackInfoAlbum = info.getAlbum();
            podcast.trackInfoGenre = info.getGenre();
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoGenre = "";
        }
        // Metadata has no stream statistics, so this field is always blank.
        podcast.trackInfoStats = "";
        podcast.trackInfoDescription = item.getDescription();
        Podcast6533.refreshTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast6533.resetTrackInfo(podcast);
        podcast.showDialog(2);
    }

}
