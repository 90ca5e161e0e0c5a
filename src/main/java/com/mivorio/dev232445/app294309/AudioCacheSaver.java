/*
 * Serializes the map's entries into the named private file on the IntentService worker thread,
 * replacing the file's contents. It then broadcasts SAVED or ERROR with the same FILENAME. Only
 * the inner HashMap is written, the exact form AudioCacheLoader reads back.
 */
package com.mivorio.dev232445.app294309;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache of AUDIO_CACHE to the app's private file FILENAME and broadcasts SAVED,
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.AUDIO_CACHE");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", filename);
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				// Holding the map's lock keeps its synchronized writers from changing entries
				// mid-write.
				synchronized (cache) {
					out.writeObject(cache.items);
				}
			} finally {
				out.close();
			}
			// Reached only after close succeeds, since a failing close throws IOException too and
			// lands in ERROR.
			result.setAction("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.SAVED");
		} catch (IOException e) {
			result.setAction("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.ERROR");
			result.putExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE", e.toString());
		}
		sendBroadcast(result);
	}
}
