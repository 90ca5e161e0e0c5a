/*
 * Reads tags from a file descriptor on a background thread through MediaMetadataRetriever. The
 * resulting TrackInfo is delivered to the listener on the main thread unless the task was
 * cancelled. Cancelling also drops the listener, so a result that finishes later is discarded.
 */
package com.mivorio.dev232445.app294309;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads tags from one AssetFileDescriptor off the main thread and hands the listener a
 * TrackInfo, never null.
 */
public final class MetadataTask extends AsyncTask implements TrackInfoTask {

    private MetadataListener listener;

    public MetadataTask(final MetadataListener listener2) {
        super();
        listener = listener2;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        // execute(afd) passes an Object[]: only its first element is read, as an AssetFileDescriptor.
        return readMetadata((AssetFileDescriptor) params[0]);
    }

    /**
     * Takes varargs but reads only the first descriptor; a null one skips extraction entirely.
     */
    private static TrackInfo readMetadata(final AssetFileDescriptor... params) {
        TrackInfo details = null;
        final MediaMetadataRetriever mediaInfo = new MediaMetadataRetriever();
        try {
            if (params[0] != null) {
                try {
                    final AssetFileDescriptor afd = params[0];
                    mediaInfo.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                    // Each setter receives the retriever's raw string, which is null for an absent
                    // tag; duration is passed as that string too.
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
                    // Failures are only printed, leaving details null.
                    iae.printStackTrace();
                } catch (final RuntimeException re) {
                    re.printStackTrace();
                } finally {
                    try {
                        // Runs whether or not extraction succeeded, releasing the retriever's
                        // native resources.
                        mediaInfo.release();
                    } catch (final IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        } finally {
            // A null descriptor or any failure yields TrackInfo.empty(), so callers never see
            // null.
            if (details == null) {
                details = TrackInfo.empty();
            }
        }
        return details;
    }

    @Override
    protected void onPostExecute(final Object result) {
        // The cast holds because readMetadata never returns null and always builds a TrackInfo.
        final TrackInfo details = (TrackInfo) result;

        // Runs on the UI thread; the isCancelled check stops delivery even before onCancelled has
        // cleared the listener.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(details);
        }
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener drops the reference to it, so a cancelled task does not keep its
        // caller reachable.
        listener = null;
    }
}
