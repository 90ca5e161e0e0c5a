package com.mivorio.dev232445.app294309;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads tags from one AssetFileDescriptor off the main thread and hands the listener a
 * TrackDetails, never null.
 */
public final class MetadataTask extends AsyncTask implements TaskCallback {

    private TrackDetailsListener listener;

    public MetadataTask(final TrackDetailsListener listener2) {
        super();
        listener = listener2;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        // The params must be AssetFileDescriptors or the cast fails; only the first one is read.
        return readMetadata((AssetFileDescriptor[]) params);
    }

    private static TrackDetails readMetadata(final AssetFileDescriptor... params) {
        TrackDetails details = null;
        final MediaMetadataRetriever mediaInfo = new MediaMetadataRetriever();
        try {
            // params must hold at least one element, or indexing throws.
            if (params[0] != null) {
                try {
                    final AssetFileDescriptor afd = params[0];
                    mediaInfo.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    // Artist falls back to album artist when the artist tag is missing; any other
                    // missing tag is passed on as null.
                    details = new MetadataBuilder()
                            .setTitle(
                                    mediaInfo
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                            .setArtist(
                                    mediaInfo
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaInfo
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                            : mediaInfo
                                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                            .setAlbum(
                                    mediaInfo
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                            .setDate(
                                    mediaInfo
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                            .setDuration(
                                    mediaInfo
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                            .setGenre(
                                    mediaInfo
                                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                            .build();
                } catch (final IllegalArgumentException iae) {
                    iae.printStackTrace();
                } catch (final RuntimeException re) {
                    re.printStackTrace();
                } finally {
                    // Released in finally, so the retriever is freed even when reading throws.
                    mediaInfo.release();
                }
            }
        } finally {
            // A null descriptor or any failure yields TrackDetails.empty(), so callers never see
            // null.
            if (details == null) {
                details = TrackDetails.empty();
            }
        }
        return details;
    }

    @Override
    protected void onPostExecute(final Object result) {
        final TrackDetails details = (TrackDetails) result;

        // A cancelled task never reports; onCancelled also drops the listener.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(details);
        }
    }

    @Override
    protected final void onCancelled() {
        // Drops the listener so the task holds no reference to it after cancellation.
        listener = null;
    }
}
