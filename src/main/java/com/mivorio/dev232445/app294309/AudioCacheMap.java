/*
 * Keeps per-URL cache records (stored path, position, cached flag, state) in one HashMap guarded
 * by the map's own lock. Reads never add entries, since a missing URL yields CacheItem.empty().
 * Writes create the record on demand through entry. A state change notifies the single listener
 * after the lock is released, so the listener may call back into the map. The saver locks the same
 * object while it serializes items.
 */
package com.mivorio.dev232445.app294309;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache: one CacheItem per URL. It travels between the cache service and the loader and
 * saver as a Parcelable, and is stored as its serialized entries.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new AudioCacheMapCreator();

	/**
	 * Package-visible so AudioCacheSaver can write it out; it does so while holding this object's
	 * lock.
	 */
	final HashMap<String, CacheItem> items;
	private CacheStateListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	@SuppressWarnings("unchecked")
	AudioCacheMap(Parcel parcel) {
		this((HashMap<String, CacheItem>) parcel.readSerializable());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel parcel, int flags) {
		parcel.writeSerializable(items);
	}

	/**
	 * Holds one listener; null removes it.
	 */
	@Override
	public synchronized void addListener(CacheStateListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public synchronized boolean isLoaded(String key) {
		return getItem(key).cached;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Called only from synchronized methods, because it may insert into items.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public synchronized CacheState getState(String key) {
		return getItem(key).state;
	}

	@Override
	public synchronized String getString(String key) {
		return getItem(key).path;
	}

	@Override
	public synchronized int getInt(String key) {
		return getItem(key).position;
	}

	/**
	 * The file of the URL: the path stored for it, else where a download would put it
	 */
	@Override
	public synchronized String getPath(String key) {
		String path = getItem(key).path;
		// An empty stored path counts as none.
		return path.length() > 0 ? path : getLocation(key);
	}

	/**
	 * Where a download of the URL goes: the cache directory and a file name made of the URL
	 */
	@Override
	public String getLocation(String key) {
		String name = key.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getPath();
	}

	@Override
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev232445.app294309/cache").getPath();
	}

	@Override
	public synchronized void putInt(String key, int value) {
		entry(key).position = value;
	}

	@Override
	public void putState(String key, CacheState state) {
		CacheStateListener told;
		synchronized (this) {
			CacheItem item = entry(key);
			// An unchanged state returns early, so the listener hears only real changes.
			if (item.state == state)
				return;
			item.state = state;
			// The listener is read under the lock but called after it is released.
			told = listener;
		}
		if (told != null)
			told.onStateChanged(key, state);
	}

	@Override
	public void putItemWithState(String key, int value, CacheState state) {
		// The two writes take the lock separately, so another thread may see the new position
		// before the new state.
		putInt(key, value);
		putState(key, state);
	}

	@Override
	public synchronized void putString(String key, String value) {
		entry(key).path = value;
	}

	@Override
	public synchronized void putBoolean(String key, boolean value) {
		entry(key).cached = value;
	}
}
