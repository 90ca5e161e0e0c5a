/*
 * Reads tags from a path or URL with MediaMetadataRetriever on the AsyncTask background thread. It
 * delivers a TrackInfo to a MetadataListener on the main thread. A null or empty path, or a
 * runtime failure while reading, yields TrackInfo.empty(). Cancelling drops the listener, so no
 * result is delivered.
 */
package com.mivorio.dev232445.app294309;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
	
	private MetadataListener listener;
	
	public MetadataLoadTask(final MetadataListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected final TrackInfo doInBackground(String... params) {
		return loadMetadata(params);
	}
	
	private final static TrackInfo loadMetadata(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first argument is read as the source.
		if(params[0] == null || params[0].length() <= 0) {
			return TrackInfo.empty();
		}
		try {
			retriever.setDataSource(params[0]);
			// Missing tags come back null, and MetadataBuilder stores them as empty strings; the
			// artist falls back to the album-artist tag when the artist tag is absent.
			return (new MetadataBuilder())
				.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.setArtist((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null)
						? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
						: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.setDate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
				.build();
		}
		catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch(RuntimeException e) {
			e.printStackTrace();
		}
		finally {
			try {
				// Runs on both the success and failure paths, after the returned TrackInfo has
				// been built.
				retriever.release();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		return TrackInfo.empty();
	}
	
	@Override
	protected final void onCancelled() {
		this.listener = null;
	}
	
	@Override
	protected final void onPostExecute(TrackInfo result) {
		// Delivers only when the task was not cancelled and a listener is still held.
		if(!isCancelled() && this.listener != null) {
			this.listener.onMetadataLoaded(result);
		}
	}

}
