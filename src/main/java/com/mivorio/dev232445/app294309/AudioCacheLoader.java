/*
 * Runs on the IntentService worker thread, one request at a time. Each reply broadcast carries the
 * same FILENAME it was asked for, so a receiver can tell which file answered.
 */
package com.mivorio.dev232445.app294309;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the audio cache from the app's private file FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR. A file not written yet holds an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", filename);
		AudioCacheMap cache;
		try {
			// The file holds one serialized HashMap of URL to CacheItem, the form AudioCacheSaver
			// writes.
			ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
			try {
				cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// A missing file is no error: a first run starts from an empty cache and still
			// broadcasts LOADED.
			cache = new AudioCacheMap();
		} catch (IOException | ClassNotFoundException e) {
			// Unreadable or incompatible content ends in ERROR with the exception text and no
			// cache.
			result.setAction("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.ERROR");
			result.putExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE", e.toString());
			sendBroadcast(result);
			return;
		}
		result.setAction("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.LOADED");
		result.putExtra("com.mivorio.dev232445.app294309.extra.AUDIO_CACHE", cache);
		sendBroadcast(result);
	}
}
